/*
 * Gathers the pages of a multi-page message that share one version, page count and rinstance. It
 * keeps the pages sorted by the page number at byte 0 and reports when all nb_page pages are
 * present. lock freezes a complete set for reading through curPage and next_page, and purge
 * disposes the pages and resets the state.
 */
package selrevio.hubudp.implementation.local;

import java.util.Vector;

import selrevio.util.databytes.DataReader;

class PageRecomposer {
  Vector<DataReader>  stack;
  int                 version;
  int                 rinstance;
  int                 nb_page;
  int                 wd;

  boolean             locked;

  public PageRecomposer() {
    stack  = null;
    wd     = 0;
    locked = false;
  }

  public boolean add(int vversion, DataReader dr){
    return add(rinstance, vversion, dr);
  }

  public synchronized boolean lock() {
    // Succeeds once until the next purge, and only when the set is complete or nb_page is not
    // positive.
    if(!locked && (nb_page <= 0 || nb_page <= stack.size())) {
      locked = true;
      return true;
    }
    return false;
  }

  public synchronized boolean purge(boolean force_mode) {
    if(locked && !force_mode) return false;

    for(DataReader odr:stack) {
      odr.dispose();
    }
    stack.removeAllElements();
    wd     = 0;
    locked = false;
    cur_pos_page = 0;
    cur_page = null;
    return true;
  }

  public synchronized boolean add(int vrinstance, int vversion, DataReader dr){
    if(locked) return false;

    wd = 0;
    // The page count is read one byte past the current position, while the page number is read at
    // absolute offset 0.
    int dr_nbpage = dr.getByte(dr.curPos()+1);
    if(stack != null && version == vversion && nb_page == dr_nbpage && vrinstance == rinstance) {
      // on insert dans stack
      int page = dr.getByte(0);
      boolean insered = false;
      // Insertion keeps pages ascending and drops duplicates. With pages 0 and 2 stored, page 1
      // goes in at index 1, and a second page 2 is disposed.
      for(int p = 0; p < stack.size(); p++) {
        int cur_page = stack.get(p).getByte(0);
        if(cur_page == page) {
          dr.dispose();
          insered = true;
          break;
        } else if(cur_page > page) {
          stack.insertElementAt(dr, p);
          insered = true;
          break;
        }
      }
      if(!insered) stack.add(dr);
    } else {
      // on crée un nouveau stack
      version   = vversion;
      // A different version, page count or instance discards the earlier pages through purge(true)
      // and starts a new set.
      rinstance = vrinstance;
      nb_page   = dr_nbpage;
      if(stack == null) stack = new Vector<DataReader>();
      else purge(true);
      stack.add(dr);
    }

    if(nb_page == 0 || nb_page == stack.size()) return true;
    return false;
  }

  int         cur_pos_page = 0;
  DataReader  cur_page     = null;
  public DataReader curPage() {
    if(cur_page == null && cur_pos_page < stack.size()) {
      cur_page = stack.get(cur_pos_page);
      // The first two bytes are skipped once, when the page is first fetched; cur_page caches the
      // result until next_page.
      cur_page.skip(2);
    }
    return cur_page;
  }

  public DataReader next_page() {
    cur_pos_page++;
    cur_page = null;
    return curPage();
  }
}
