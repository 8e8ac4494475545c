/*
 * Min-priority queue of WayHolder entries ordered by cost, with at most one entry per targetId. It
 * is a binary heap in a 1-based ArrayList whose slot 0 holds null, plus a map from targetId to its
 * holder. The map lets insertOrUpdate find an existing entry and sift it up from its stored pqPos.
 * swap keeps each holder's pqPos equal to its list index.
 */
package de.cm.osm.routing.sp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GrayList {
  /**
   * Holds only entries still in the heap; remove drops the key, so a targetId that was already
   * popped can be inserted again as a new entry.
   */
  private Map<Integer, WayHolder> map = new HashMap<Integer, WayHolder>();
  /**
   * Slot 0 is a placeholder so that parent = pos/2 and children = 2*pos and 2*pos+1 hold; pqSize
   * counts real entries, so pq.size() is pqSize+1.
   */
  private List<WayHolder> pq = null;
  private int pqSize = 0;
  
  public GrayList() {
    pq = new ArrayList<WayHolder>();
    pq.add(null);
  }
  
  public void clear() {
    map.clear();
    pq.clear();
    pqSize = 0;
    // Restores the index-0 placeholder that pq.clear() removed.
    pq.add(null);
  }
  
  /**
   * Keeps at most one entry per targetId. A lower cost replaces wayId, cost and ruleBits. An equal
   * or higher cost changes nothing.
   */
  public void insertOrUpdate(int wayId, int targetId, float cost, byte ruleBits) {
    WayHolder holder = map.get(targetId);
    if (null == holder) {
      holder = new WayHolder(wayId, targetId, cost, ++pqSize, ruleBits);
      pq.add(pqSize, holder);
      map.put(targetId, holder);
    }
    else if (holder.cost > cost) {
      holder.wayId = wayId;
      holder.cost = cost;
      holder.ruleBits = ruleBits;
    }
    // Cost only ever stays equal or drops here, so sifting up alone restores heap order.
    upheap(holder.pqPos);
  }
  
  public WayHolder remove() {
    // Expects a non-empty heap. The last entry moves to the root and is then sifted down; with
    // pqSize 3, swap(1,3) runs, index 3 is removed, and pqSize becomes 2.
    WayHolder holder = pq.get(1);
    swap(1, pqSize);
    pq.remove(pqSize--);
    map.remove(holder.targetId);
    downheap(1);
    return holder;
  }
  
  public boolean isEmpty() {
    return pqSize <= 0;
  }
  
  private void swap(int pos1, int pos2) {
    WayHolder holder1 = pq.get(pos1);
    WayHolder holder2 = pq.get(pos2);
    holder1.pqPos = pos2;
    holder2.pqPos = pos1;
    pq.set(pos1, holder2);
    pq.set(pos2, holder1);
  }
  
  private void upheap(int pos) {
    // 1-based heap: parent of pos is pos/2
    while(pos != 1) {
      int parentPos = pos >> 1;
      WayHolder holder = pq.get(pos);
      WayHolder parent = pq.get(parentPos);
      // Stops only when the parent is strictly cheaper, so an entry with an equal cost still moves
      // above its parent.
      if (parent.hasMorePrioThan(holder)) {
        break;
      }
      swap(pos, parentPos);
      pos = parentPos;
    }
  }
  
  private void downheap(int pos) {
    // 1-based heap: children of pos are pos*2 and pos*2+1
    int childPos = pos << 1;
    while(childPos <= pqSize) {
      WayHolder holder = pq.get(pos);
      WayHolder child = pq.get(childPos);
      if (childPos+1 <= pqSize) {
        WayHolder child2 = pq.get(childPos+1);
        // Takes the cheaper child; on a tie the left child is kept.
        if (child2.hasMorePrioThan(child)) {
          child = child2;
          ++childPos;
        }
      }
      if (holder.hasMorePrioThan(child)) {
        break;
      }
      swap(pos, childPos);
      pos = childPos;
      childPos = pos << 1;
    }
  }
  
  public class WayHolder {
    public int wayId;
    public int targetId;
    public float cost;
    public int pqPos;
    public byte ruleBits;
    
    public WayHolder(int wayId, int targetId, float cost, int pqPos, byte ruleBits) {
      this.wayId = wayId;
      this.targetId = targetId;
      this.cost = cost;
      this.pqPos = pqPos;
      this.ruleBits = ruleBits;
    }
    
    public boolean hasMorePrioThan(WayHolder holder) {
      return this.cost < holder.cost;
    }
    
    public String toString() {
      return "W"+ wayId +" -> T"+ targetId +" $"+ cost +" Q["+ pqPos +"]";
    }
  }
  
  
}
