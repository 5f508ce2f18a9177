/*
 * Mutable beauty-filter settings: a filter type that starts as smooth, plus a strength level and a
 * whiteness level that both start at 5.0. The setters store any value as given, with no range
 * check.
 */
package com.cl.flutter.realtimecommunication.types;

 public class RTCBeautyOptions {
     private RTCBeautyType type = RTCBeautyType.smooth;

     public RTCBeautyType getType() {
         return type;
     }

     public void setType(RTCBeautyType type) {
         this.type = type;
     }

     private float level = 5.0f;

     public float getLevel() {
         return level;
     }

     public void setLevel(float level) {
         this.level = level;
     }

     private float whitenessLevel = 5.0f;

     public float getWhitenessLevel() {
         return whitenessLevel;
     }

     public void setWhitenessLevel(float whitenessLevel) {
         this.whitenessLevel = whitenessLevel;
     }

}
