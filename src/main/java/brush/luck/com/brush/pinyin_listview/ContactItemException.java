/*
 * Checked exception with an optional message; the no-argument form leaves it null.
 */
package brush.luck.com.brush.pinyin_listview;

public class ContactItemException extends Exception 
{
	public ContactItemException()
	{
		
	}
	
	public ContactItemException(String message)
	{
		super(message);
	}
}
