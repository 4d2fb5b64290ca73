/*
 * Keeps a list of XBRL errors that also serves as an ErrorNodeCollection, with an optional parent
 * error. The ErrorNode overload of add accepts only XbrlError instances and returns false for
 * anything else. sortByLevel reorders the list in place by deep level.
 */
package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.gbicc.xbrl.core.error.ErrorNode;
import net.gbicc.xbrl.core.error.ErrorNodeCollection;

import org.codehaus.jackson.annotate.JsonIgnore;

public class XbrlErrorCollection extends ArrayList<XbrlError> implements ErrorNodeCollection {
  private static final long serialVersionUID = 1L;

   /**
    * Left out of JSON output.
    */
   @JsonIgnore
   private XbrlError _parent;
   
   XbrlErrorCollection(XbrlError parent){
     this._parent = parent;
   }
   
   XbrlError getParent() {
     return _parent;
   }
   
   void setParent(XbrlError parent) {
     this._parent = parent;
   }
   
   public XbrlErrorCollection() {
   }
   
   /**
    * Other ErrorNode types are dropped silently and the list stays unchanged.
    */
   public boolean add(ErrorNode e) {
     if (e instanceof XbrlError) {
       return super.add((XbrlError)e);
     }
     
     return false;
   }
   
   public void sortByLevel() {
     // Sorts by deep level in descending order, so levels 1, 3, 2 become 3, 2, 1; a null level
     // compares equal to anything.
     Collections.sort(this, new Comparator() {
       private int compareDeepLevels(ErrorNode o1, ErrorNode o2) {
         if (o1 instanceof XbrlError && o2 instanceof XbrlError) {
           XbrlError x1 = (XbrlError)o1;
           XbrlError x2 = (XbrlError)o2;
           if (x1.getDeepLevel() == null || x2.getDeepLevel() == null) {
             return 0;
           }

           return - (x1.getDeepLevel() - x2.getDeepLevel());
         }
         return 0;
       }
      @Override
      public int compare(Object o1, Object o2) {
        return compareDeepLevels((ErrorNode)o1, (ErrorNode)o2);
      }});
   }
}
