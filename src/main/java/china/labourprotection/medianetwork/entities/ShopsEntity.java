/*
 * Holds one shop's listing data: public display and number fields plus a private id exposed
 * through a getter.
 */
package china.labourprotection.medianetwork.entities;

public class ShopsEntity {
    /**
     * Starts false and is not touched by the constructor.
     */
    public boolean del = false;
    /**
     * Private with only a getter, so the id cannot change after construction.
     */
    private String id;
    public  String name;
    public  String imgsrc;
    public  String fanwei;
    public  String addr;
    public  int fee;
    /**
     * The constructor does not set collection or vip, so both stay 0 until assigned.
     */
    public  int collection;
    public int juli;
    public  int status;
    public  int vip;

    public ShopsEntity(String id, String name, String imgsrc, String fanwei, String addr, int fee,int juli,int status) {

        this.id = id;//hid
        this.name = name;//名称
        this.imgsrc = imgsrc;//头象
        this.fanwei = fanwei;//注册电话
        this.addr = addr;//地址
        this.fee = fee;//费用
        this.juli = juli;//距离
        this.status= status;//状态
    }

    public String getId() {
        return id;
    }
}
