/*
 * Wraps c0.b_2 menu items in SummaryWriter objects and keeps one wrapper per item in a cache that
 * is created on first use. Repeated lookups of an item therefore return the same wrapper. Callers
 * can drop cached wrappers by group id, by item id, or all at once. Items of other types, and all
 * submenus, pass through unchanged.
 */
package app.menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import s.k_2;

abstract class MenuWrapper {
   final Context context;
   private k_2 menuItemCache;
   private k_2 subMenuCache;

   MenuWrapper(Context context) {
      this.context = context;
   }

   /**
    * Reuses the cached wrapper for the same item; a new SummaryWriter is built and stored only
    * when the item has none yet.
    */
   final MenuItem wrapMenuItem(MenuItem item) {
      if (item instanceof c0.b_2) {
         c0.b_2 supportItem = (c0.b_2)item;
         if (this.menuItemCache == null) {
            this.menuItemCache = new k_2();
         }

         MenuItem cached = (MenuItem)this.menuItemCache.get(supportItem);
         MenuItem wrapped = cached;
         if (cached == null) {
            wrapped = new SummaryWriter(context, supportItem);
            this.menuItemCache.put(supportItem, wrapped);
         }

         return wrapped;
      } else {
         return item;
      }
   }

   final SubMenu wrapSubMenu(SubMenu menu) {
      return menu;
   }

   final void clearCaches() {
      k_2 cache = this.menuItemCache;
      if (cache != null) {
         cache.clear();
      }

      cache = this.subMenuCache;
      if (cache != null) {
         cache.clear();
      }

   }

   final void removeGroup(int groupId) {
      if (this.menuItemCache == null) {
         return;
      }

      int index = 0;

      int next;
      // After a removal, next is set to index - 1 so the loop's +1 checks the same index again.
      // For example, with matches at 2 and 3, entry 2 is removed, index 2 is checked again, and
      // the old entry 3 is removed as well.
      for(; index < this.menuItemCache.size(); index = next + 1) {
         next = index;
         if (((c0.b_2)this.menuItemCache.f(index)).getGroupId() == groupId) {
            this.menuItemCache.i(index);
            next = index - 1;
         }
      }

   }

   final void removeItem(int itemId) {
      if (this.menuItemCache == null) {
         return;
      }

      int index = 0;

      // Stops at the first entry whose item id matches, so at most one entry is removed per call.
      while(index < this.menuItemCache.size() && ((c0.b_2)this.menuItemCache.f(index)).getItemId() != itemId) {
         ++index;
      }

      if (index < this.menuItemCache.size()) {
         this.menuItemCache.i(index);
      }

   }
}
