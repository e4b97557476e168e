// Stand-in for the wcl_update_app library's UpdateInfo (clwang.chunyu.me.wcl_update_app, served by
// no registry), written from this app's callers: the update server's answer, read from JSON whose
// keys are these field names.
package clwang.chunyu.me.wcl_update_app.networks;

public class UpdateInfo {
    public int VersionCode;
    public String VersionName;
    public String UpdateDate;
    /** Size of the package in KB. */
    public int ApkSize;
    /** Where the package is served, absolute or relative to the update address. */
    public String ApkUrl;
}
