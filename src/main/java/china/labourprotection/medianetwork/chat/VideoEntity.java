package china.labourprotection.medianetwork.chat;

/**
 * Mutable holder for one video's path, title, size, duration and ID.
 */
public class VideoEntity
{
    public String filePath;
    public String title;
    public int size;
    public int duration;
    public int ID;
}
