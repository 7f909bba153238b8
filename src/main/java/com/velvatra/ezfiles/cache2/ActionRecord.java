/*
 * Holds one action entry (type, label, summary, data string, target Android component and enabled
 * flag) and converts it to and from a single colon-separated line. flatten writes the six fields
 * in a fixed order and parse splits them back in that same order, so the two methods must change
 * together.
 */
package com.velvatra.ezfiles.cache2;

import android.content.ComponentName;

public class ActionRecord {
   /**
    * Each constant carries the short string that is written as the first field of a flattened
    * record.
    */
   public enum ActionType {
      GENERAL("general"), PLAY_VIDEO_IN_IMAGE_VIEWER("playvideo");

      private String value;

      ActionType(String value) {
         this.value=value;
      }

      public String getValue() {
         return value;
      }

      /**
       * Linear scan over the constants; an unknown or null value gives null, which parse turns
       * into an exception.
       */
      public static ActionType fromValue(String value) {
         for(ActionType actionType: ActionType.values()) {
            if(actionType.getValue().equals(value)) {
               return actionType;
            }
         }

         return null;
      }
   }

   public ActionType type;

   public String label;
   public String summary;
   public String data;

   public ComponentName component;
   public boolean enabled;

   public static ActionRecord create(ActionType type,String label,String summary,String data,ComponentName component,boolean enabled) {
      ActionRecord actionRecord=new ActionRecord();
      actionRecord.type=type;
      actionRecord.label=label;
      actionRecord.summary=summary;
      actionRecord.data=data;
      actionRecord.component=component;
      actionRecord.enabled=enabled;
      return actionRecord;
   }

   /**
    * Needs non-null type and component. The line survives parse only while no field contains a
    * colon, since any extra colon adds a part and parse then rejects it.
    */
   public String flatten() {
      return type.getValue()+":"+label+":"+summary+":"+data+":"+component.flattenToString()+":"+enabled;
   }

   public static ActionRecord parse(String s) {
      String[] parts=s.split(":");
      if(parts.length!=6)
         throw new IllegalArgumentException();
      ActionRecord record=new ActionRecord();
      record.type=ActionType.fromValue(parts[0]);
      if(record.type==null)
         throw new IllegalArgumentException();
      record.label=parts[1];
      record.summary=parts[2];
      record.data=parts[3];
      // unflattenFromString gives null for a malformed component, and Boolean.valueOf reads
      // anything other than "true" (in any case) as false.
      record.component=ComponentName.unflattenFromString(parts[4]);
      record.enabled=Boolean.valueOf(parts[5]);
      return record;
   }
}
