/*
 * Plain record of a video's ID, title, duration, path and size.
 */
package brush.luck.com.brush.huanxin;

public class VideoEntity {

	public int ID;
	public String title;
	public int duration;
	public String filePath;
	public int size;
}
