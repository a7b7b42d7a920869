/*
 * Holds the attribute names of the point feature schema and the blackboard key under which a layer
 * keeps its next flightline line ID.
 */
package net.jalvivia.flightline.editor.ui;

public interface Constants {

    // feature schema for point features
    public static String ATTR_GEOM = "the_geom";
    public static String ATTR_LINE_ID = "line_id";
    public static String ATTR_INTERPOLATED = "intrpltd";
    public static String ATTR_OVERLAY = "overlay";
    public static String ATTR_POINT_NUMBER = "pnt_no";
    public static String ATTR_ROLL_NUMBER = "roll_no";

    public static String CURRENT_LINE_ID = "CURRENT_LINE_ID"; 
    
}
