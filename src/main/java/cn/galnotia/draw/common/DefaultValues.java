/*
 * Holds one shared default corner radius, set to 20.
 */
package cn.galnotia.draw.common;

public class DefaultValues {


    public static int defaultCornerRadius = 20;
}
