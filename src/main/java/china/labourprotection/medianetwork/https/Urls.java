/*
 * Base API address and upload folder prefixes for the server. Callers append query parameters to
 * the API base or file names to a folder prefix.
 */
package china.labourprotection.medianetwork.https;

public class Urls {

    /**
     * Both constants hold the same address ending in "?", so parameters such as "apitype=..."
     * append directly.
     */
    public static final String preStr = "http://www.labour-media.example/laobao/app/appapi.php?";
    public final static String URL = "http://www.labour-media.example/laobao/app/appapi.php?";

    //广告固定地址
    public static String ShouyeImg_GG = "http://www.labour-media.example/laobao/Public/Uploads/Adv/pic/";

	public static String userImg = "http://www.labour-media.example/laobao/Public/Uploads/User/pic/";
	public static String productImg = "http://www.labour-media.example/laobao/Public/Uploads/Product/pic/";
	public static String sortImg = "http://www.labour-media.example/laobao/Public/Uploads/Sort/pic/";
	public static String advImg = "http://www.labour-media.example/laobao/Public/Uploads/Adv/pic/";
	/**
	 * Both thumb prefixes point at thumbnail folders beside the matching pic folders.
	 */
	public static String suoluetu = "http://www.labour-media.example/laobao/Public/Uploads/Product/thumb/";//产品缩略图
	public static String suoluetu1 = "http://www.labour-media.example/laobao/Public/Uploads/User/thumb/";//商家缩略图.
	/**
	 * Built once at class load by concatenation, giving the API base followed by
	 * "apitype=addFabu".
	 */
	public static final String GJ_fabuqiugou_gg = Urls.URL+"apitype=addFabu";//发布橱窗
}
