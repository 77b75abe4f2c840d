/*
 * Serializable list item for a resource, carrying display strings and a selection flag. The string
 * fields start as empty strings rather than null, so they are null only if a constructor is handed
 * null. The id is private and has only a getter, so it is fixed once built.
 */
package china.labourprotection.medianetwork.entities;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ItemsEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id = "";
    public String price = "";
    public String name = "";
    public String imgsrc = "";
    public String cont = "";//商家id
    public String user_id = "";//商品id
    public String marker = "1";//1资源
    public String decp = "";//人数
    /**
     * Neither constructor leaves this true: the one-argument form keeps Java's false default, and
     * the five-argument form sets it false.
     */
    public boolean check;
    /**
     * Sets only the id; every other field keeps its default, including marker "1".
     */
    public ItemsEntity(String id) {
        this.id = id;
    }
    public ItemsEntity(String id,String name,String imgsrc,String cont,String user_id){
        this.id = id;//aid
        this.name = name;//资源名称
        this.imgsrc = imgsrc;//图片
        this.cont = cont;
        this.user_id = user_id;//hid
        this.check = false;
    }
    public String getId() {
        return id;
    }
}
