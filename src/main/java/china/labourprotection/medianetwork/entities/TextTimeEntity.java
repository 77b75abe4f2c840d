/*
 * Serializable record of a text and time string under a private id. It also has public slots for
 * contact data and up to six images, which a caller fills after construction.
 */
package china.labourprotection.medianetwork.entities;

import java.io.Serializable;

@SuppressWarnings("serial")
public class TextTimeEntity implements Serializable{
	private static final long serialVersionUID = 164410868095603232L;
	public String text;
	public String time;
    public String cont;
    public String tel;
    private String id;
    public String fid = "";
    /**
     * The constructor sets this to 0, the same value Java already gives an int field.
     */
    public int x;
    /**
     * The image slots start null, unlike fid, which starts as "".
     */
    public String img1 = null;
    public String img2 = null;
    public String img3 = null;
    public String img4 = null;
    public String img5 = null;
    public String img = null;
    public TextTimeEntity(String id, String text, String time) {
		this.id = id;
		this.text = text;
        this.time = time;
        x = 0;
	}

	public String getId() {
		return id;
	}
}
