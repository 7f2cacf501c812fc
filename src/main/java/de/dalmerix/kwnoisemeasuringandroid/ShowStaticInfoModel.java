/*
 * Settings ShowStaticInfo reads: logo visibility, inline HTML or an asset file.
 */
package de.dalmerix.kwnoisemeasuringandroid;

public class ShowStaticInfoModel {
    public boolean showKWLogo = true;
    public String contentHtmlString = null;
    public String staticContentFileName = null;
}
