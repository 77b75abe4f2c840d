/*
 * Holds one advertisement record: a string id, a link url, an integer type and a picture name. The
 * constructor fills all four, and each has a plain getter and setter that reads or replaces the
 * field.
 */
package china.labourprotection.medianetwork.entities;

@SuppressWarnings ("serial")
public class GuangGao {
    private String advid;
    private String url;
    private int adtype;
    private String pic;


    // Every field comes only from these arguments, with no null or range checks, and there is no
    // no-argument constructor.
    public GuangGao(String advid,String url,int adtype,String pic) {
        this.advid = advid;
        this.url= url;
        this.adtype = adtype;
        this.pic = pic;

    }

    public String getAdvid() {
        return advid;
    }

    public void setAdvid(String advid) {
        this.advid = advid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getAdtype() {
        return adtype;
    }

    public void setAdtype(int adtype) {
        this.adtype = adtype;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }
}
