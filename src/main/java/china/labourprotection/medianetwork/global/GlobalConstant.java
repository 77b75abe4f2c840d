/*
 * Static path segments, one per app section, each wrapped in slashes on both sides.
 */
package china.labourprotection.medianetwork.global;

public class GlobalConstant {

    public static String file0 = "/clpmn0/";//案件
    public static String file1 = "/clpmn1/";//律师事务所
    public static String file2 = "/clpmn2/";//保护组织
    public static String file3 = "/clpmn3/";//服务网络
    public static String file4 = "/clpmn4/";//个人设置

}
