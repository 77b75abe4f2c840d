/*
 * Holds a category's name and numeric id, plus two static maps shared by all instances that map a
 * string key to a list of strings, with static helpers that list each map's keys or fetch one
 * key's list.
 */
package china.labourprotection.medianetwork.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class CateEntity {
    public String name;
    public int id = 0;
    public int id2;
    public static HashMap<String, ArrayList<String>> fenlei = new HashMap<String, ArrayList<String>>();
    public static HashMap<String, ArrayList<String>> fenleiid = new HashMap<String, ArrayList<String>>();

    public CateEntity() {

    }

    public CateEntity(String name, int id) {
        this.name = name;
        this.id = id;

        fenlei.get(1);
    }


    /**
     * Copies fenlei's keys into a new list in HashMap iteration order, which is unspecified; an
     * empty map yields an empty list.
     */
    public static ArrayList<String> getfenli1() {
        ArrayList<String> f1 = new ArrayList<String>();
        Set<String> key = fenlei.keySet();
        for (String fenlei1 : key) {
            f1.add(fenlei1);
        }
        return f1;
    }

    public static ArrayList<String> getfenliid1() {
        ArrayList<String> f1 = new ArrayList<String>();
        Set<String> key = fenleiid.keySet();
        for (String fenlei1 : key) {
            f1.add(fenlei1);
        }
        return f1;
    }

    /**
     * Returns the stored list itself, so changes to it change fenlei; gives null for an absent
     * key.
     */
    public static ArrayList<String> getfenli2(String key) {
        return fenlei.get(key);
    }

    /**
     * Same lookup as getfenli2 but on fenleiid.
     */
    public static ArrayList<String> getfenliid2(String id) {
        return fenleiid.get(id);
    }

}
