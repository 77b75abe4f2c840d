/*
 * Serializable group that pairs type fields with a list of ItemsEntity children.
 */
package china.labourprotection.medianetwork.entities;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class MainItemsEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public String name = "";
    public String type_id;
    public String type_name;
    public String type_img;
    public String cont;
    /**
     * Neither constructor creates this list, so it is null until a caller assigns it. ItemsEntity
     * is Serializable, so a filled list can be serialised with the group.
     */
    public ArrayList<ItemsEntity> items;
    /**
     * Leaves every field null except name, which starts as "".
     */
    public MainItemsEntity() {
    }
    public MainItemsEntity(String type_id,String type_name,String type_img,String cont){
        this.type_id = type_id;
        this.type_name = type_name;
        this.type_img = type_img;
        this.cont = cont;
    }
}
