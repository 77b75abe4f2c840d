package china.labourprotection.medianetwork.chat;

import java.io.Serializable;

/**
 * Serializable message record, with avatar, title and content, that can travel in a Bundle or
 * Intent. Only its id is read-only.
 */
public class MsgEntity implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -3627335031277198439L;

	private int id;
	
	public String avatar;
	
	public String title;
	
	public String content;
	
	public MsgEntity(int id, String avatar, String title, String content) {
		super();
		this.id = id;
		this.avatar = avatar;
		this.title = title;
		this.content = content;
	}
	
	public int getId() {
		return id;
	}
}
