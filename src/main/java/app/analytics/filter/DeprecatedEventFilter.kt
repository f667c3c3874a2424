/*
 * Keeps deprecation rules parsed from a JSON string that it reads from a settings object, and uses
 * them to strip whole events and single parameters from analytics data. enable() turns the filter
 * on and loads the rules. Until enable() runs, both remove methods return without touching their
 * input. The rules live in two shared collections: a set of event names flagged
 * is_deprecated_event, and a list of per-event parameter rules. Every entry point first asks
 * CrashGuard whether it is shielded and passes any Throwable to CrashGuard.shield instead of
 * throwing.
 */
package app.analytics.filter

import app.fensatix.CrashGuard
import com.facebook.a0_2
import com.facebook.appevents.d_2
import com.facebook.internal.o0_2
import com.facebook.internal.v_2
import org.json.JSONObject

object DeprecatedEventFilter {
    /**
     * Only ever set to true in this object; both remove methods check it before filtering.
     */
    private var enabled = false
    /**
     * Holds one rule for each event entry not flagged as deprecated, and is cleared and rebuilt on
     * each load.
     */
    private val deprecatedParamRules: MutableList<DeprecatedParamRule?> = ArrayList()
    private val deprecatedEvents = HashSet<String?>()

    @JvmStatic
    fun enable() {
        if (CrashGuard.isShielded(DeprecatedEventFilter::class.java)) return
        try {
            // The flag is set before loading, so filtering is on even if loading returns early or
            // fails; with no rules loaded, the remove methods change nothing.
            enabled = true
            loadDeprecationRules()
        } catch (t: Throwable) {
            CrashGuard.shield(t, DeprecatedEventFilter::class.java)
        }
    }

    @Synchronized
    private fun loadDeprecationRules() {
        if (CrashGuard.isShielded(this)) return
        try {
            val settings =
                v_2.n(
                    a0_2.m(),
                    false
                )
            // If the settings are missing or the string is null or empty, both rule collections
            // stay as they were.
            if (settings == null ||
                settings.g().isNullOrEmpty()
            ) {
                return
            }
            val jsonObject = JSONObject(settings.g())
            deprecatedParamRules.clear()
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val eventName = keys.next()
                // org.json throws if the value is not an object; the Exception catch then ends the
                // loop and keeps the rules parsed so far.
                val restrictionData = jsonObject.getJSONObject(eventName)
                if (restrictionData != null) {
                    // Example: {"a":{"is_deprecated_event":true},"b":{"deprecated_param":["x"]}}
                    // puts a in deprecatedEvents and gives b a rule built from its array; an entry
                    // with neither key still gets a rule with an empty list.
                    if (restrictionData.optBoolean("is_deprecated_event")) {
                        deprecatedEvents.add(eventName)
                    } else {
                        val deprecatedParamsJSONArray =
                            restrictionData.optJSONArray(
                                "deprecated_param"
                            )
                        val deprecatedParamRule = DeprecatedParamRule(
                            eventName,
                            ArrayList()
                        )
                        if (deprecatedParamsJSONArray != null) {
                            deprecatedParamRule.deprecateParams =
                                o0_2.m(deprecatedParamsJSONArray)!!
                        }
                        deprecatedParamRules.add(deprecatedParamRule)
                    }
                }
            }
        } catch (e: Exception) {
            // swallow the exception
        } catch (t: Throwable) {
            CrashGuard.shield(t, this)
        }
    }

    @JvmStatic
    fun removeDeprecatedParams(
        parameters: MutableMap<String?, String?>,
        eventName: String
    ) {
        if (CrashGuard.isShielded(DeprecatedEventFilter::class.java)) return
        try {
            if (!enabled) {
                return
            }
            // The loop works on a copy of the keys, because removing from the map while iterating
            // its live key set would throw ConcurrentModificationException.
            val params: MutableList<String?> =
                ArrayList(
                    parameters.keys
                )
            val rules: List<DeprecatedParamRule?> =
                ArrayList(deprecatedParamRules)
            for (rule in rules) {
                if (rule!!.eventName != eventName) {
                    continue
                }
                // Example: a rule for "purchase" with [x], applied to parameters {x, y} for
                // eventName "purchase", leaves {y}; rules for other names are skipped.
                for (param in params) {
                    if (rule.deprecateParams.contains(param)) {
                        parameters.remove(param)
                    }
                }
            }
        } catch (t: Throwable) {
            CrashGuard.shield(t, DeprecatedEventFilter::class.java)
        }
    }

    @JvmStatic
    fun removeDeprecatedEvents(events: MutableList<d_2?>) {
        if (CrashGuard.isShielded(DeprecatedEventFilter::class.java)) return
        try {
            if (!enabled) {
                return
            }
            val iterator = events.iterator()
            while (iterator.hasNext()) {
                val event = iterator.next()
                // An event is dropped when its f() value is in deprecatedEvents; a null element
                // fails the !!, goes to CrashGuard.shield, and leaves earlier removals in place.
                if (deprecatedEvents.contains(event!!.f())) {
                    iterator.remove()
                }
            }
        } catch (t: Throwable) {
            CrashGuard.shield(t, DeprecatedEventFilter::class.java)
        }
    }

    /**
     * Pairs an event name with the parameter names to delete; deprecateParams is replaced after
     * construction when the entry has a deprecated_param array.
     */
    class DeprecatedParamRule(
        val eventName: String,
        var deprecateParams: List<String?>
    )
}
