/*
 * Runs when the impression checkpoint fires; TrackerSet attaches it to the ad's impression timing.
 * It checks that the controller is LOADED and holds a ChunkIndex, then queues the impression. Next
 * it removes every cached creative in the shown ad's slot and builds, stores and persists a new
 * cache snapshot under holder.lock. Listener calls and file deletion happen only after that lock
 * is released. Last, it submits a StartupTask through the coordinator, and a started flag means
 * only the first call that gets this far submits it.
 */
package ad.playback;

import app.ad.DataSource;
import app.ad.LoadState;
import app.ad.TextBuilder;

import ad.engine.AdError;
import ad.engine.AdEventReporter;
import ad.engine.AdRepository;
import ad.engine.AdRequester;
import ad.engine.CacheData;
import ad.engine.ErrorCode;
import ad.engine.FileCache;
import ad.engine.SdkState;
import ad.engine.StartupCoordinator;
import ad.engine.StartupTask;

import config.ConfigBundle;

import creative.AdCreative;
import creative.SlotKey;

import image.cache.CacheConfigHolder;
import image.cache.CacheSnapshot;
import image.cache.ConfigListener;
import image.cache.ImageCacheContext;

import media.ChunkIndex;
import media.MediaStore;

import service.ServiceClient;

import task.TaskExecutor;

import tracking.AdTrackTiming;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PlaybackStartHandler implements ProgressTracker.ProgressListener {

  public final PlaybackOwner controller;

  public PlaybackStartHandler(com.five_corp.ad.a_2 controller) {
    this.controller = controller;
  }

  @Override
  public final void onProgress(long when, AdTrackTiming tracker) {

    com.five_corp.ad.a_2 controller = (com.five_corp.ad.a_2) this.controller;

    LoadState state;
    AdError error;

    // Only the read is synchronized; the comparison below runs on the copied value outside the
    // lock.
    synchronized (controller.o) {
      state = controller.v;
    }
    // Any state other than LOADED passes an AdError naming the state to g and returns, so no
    // impression is queued and the cache is left unchanged.
    if (state != LoadState.LOADED) {
      error = new AdError(ErrorCode.AD_CONTROLLER_NOT_LOADED_ON_IMPRESSION,
          TextBuilder.withText("CurrentState: ").append(state.name()).toString());
      controller.g(0, error);
      return;
    }

    ChunkIndex chunkIndex = controller.n.get();
    // LOADED with no ChunkIndex has its own error code, and nothing after this runs.
    if (chunkIndex == null) {
      error = new AdError(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_IMPRESSION);
      controller.g(0, error);
      return;
    }

    AdEventReporter analytics = controller.r;
    if (analytics != null) {
      analytics.queueImpression(when, controller.u);
    }

    // Drop the cached entries of the shown ad's slot and publish a new snapshot
    ImageCacheContext cacheContext = controller.b.k;
    AdCreative shownAd = chunkIndex.ad;
    // With this single key, every cached creative whose slotKey equals the shown ad's slotKey is
    // removed, not just the shown ad.
    Collection slotKeys = Collections.singletonList(shownAd.slotKey);
    ArrayList removed = new ArrayList<>();
    CacheConfigHolder holder = cacheContext.holder;
    CacheSnapshot previous;
    ConfigBundle bundle;
    CacheSnapshot snapshot;
    ArrayList listeners;
    synchronized (holder.lock) {
      previous = holder.snapshot;
      List ads = previous.data.ads;
      // Both collections are copied, so previous.data is not modified while the new snapshot is
      // built.
      ArrayList remainingAds = new ArrayList<>(ads);
      Map slots = previous.data.slots;
      HashMap remainingSlots = new HashMap<>(slots);
      removed.clear();
      for (AdCreative entry : (ArrayList<AdCreative>) remainingAds) {
        if (slotKeys.contains(entry.slotKey)) {
          removed.add(entry);
        }
      }
      // Matches are collected first and removed afterwards, so the list is never changed while it
      // is being iterated.
      remainingAds.removeAll(removed);
      for (SlotKey slotKey : (Collection<SlotKey>) slotKeys) {
        remainingSlots.remove(slotKey);
      }
      Map extras = previous.data.extras;
      CacheData data = new CacheData(remainingAds, remainingSlots, extras);
      bundle = previous.bundle;
      long currentTimeMillis = System.currentTimeMillis();
      // The new snapshot reuses the previous bundle and extras and is stamped with the current
      // wall-clock time.
      snapshot = new CacheSnapshot(data, bundle, currentTimeMillis);
      holder.snapshot = snapshot;
      holder.persister.persist(snapshot);
      // Listeners are copied inside the lock so they can be called after it is released, without
      // holding holder.lock during callbacks.
      listeners = holder.listeners.copy();
    }
    if (previous.bundle != bundle && bundle != null) {
      for (ConfigListener listener : (ArrayList<ConfigListener>) listeners) {
        listener.onSnapshotChanged(snapshot);
      }
    }
    // Each removed creative's cached response file, named by its id plus ".response.json", is
    // deleted outside the lock.
    for (AdCreative entry : (ArrayList<AdCreative>) removed) {
      FileCache fileCache = (FileCache) cacheContext.fileStore;
      fileCache.delete(entry.id + ".response.json");
    }

    // The startup task is submitted only once
    StartupCoordinator coordinator = controller.b.t;
    synchronized (coordinator.lock) {
      // The check and set happen together under coordinator.lock, so concurrent impressions submit
      // at most one StartupTask. Later calls return here, after their cache update has already
      // run.
      if (coordinator.started) {
        return;
      }
      coordinator.started = true;
    }
    TaskExecutor executor = coordinator.executor;
    MediaStore mediaStore = coordinator.mediaStore;
    AdRequester requester = coordinator.requester;
    AdRepository repository = coordinator.repository;
    ImageCacheContext coordinatorCache = coordinator.cacheContext;
    ServiceClient client = coordinator.client;
    SdkState sdkState = coordinator.sdkState;
    DataSource dataSource = coordinator.dataSource;
    // The coordinator's dependencies are passed to the task together with the coordinator itself
    // and the constant 3.
    executor.execute(new StartupTask(mediaStore, requester, repository, coordinatorCache, client,
        sdkState, dataSource, 3, coordinator));
  }
}
