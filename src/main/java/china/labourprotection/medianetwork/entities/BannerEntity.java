/*
 * Plain public-field holder for one banner's id, remark, url and content.
 */
package china.labourprotection.medianetwork.entities;

public class BannerEntity {
    public int id;
    public String remark;
    public String url;
    public String content;

}
