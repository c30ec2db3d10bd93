/*
 * Carries one notice record as plain fields, nearly all strings and one per key of the notice. The
 * field names keep the snake_case of those keys, so renaming a field breaks the match with the
 * incoming data. message_id, buid and is_read have setters only, so they are filled in but never
 * read through this class.
 */
package brush.luck.com.brush.model;

/**
 * A pushed notice, as sync_message sends it (Gson fills the fields by name) and MessageDB stores it.
 */
public class Message {
    private String mid;
    private String title;
    private String uid;
    private String uname;
    private String uavatar;
    private String link_url;
    private String type;
    private String data_type;
    private String data_id;
    private String data;
    private String content;
    /**
     * Both timestamps stay as the text received; nothing here parses or compares them.
     */
    private String created_at;
    private String updated_at;
    private String message_id;
    private String buid;
    /**
     * The only non-string field. When the key is absent it stays at Java's default of 0.
     */
    private int is_read;

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getUavatar() {
        return uavatar;
    }

    public void setUavatar(String uavatar) {
        this.uavatar = uavatar;
    }

    public String getLink_url() {
        return link_url;
    }

    public void setLink_url(String link_url) {
        this.link_url = link_url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData_type() {
        return data_type;
    }

    public void setData_type(String data_type) {
        this.data_type = data_type;
    }

    public String getData_id() {
        return data_id;
    }

    public void setData_id(String data_id) {
        this.data_id = data_id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public void setBuid(String buid) {
        this.buid = buid;
    }

    public void setIs_read(int is_read) {
        this.is_read = is_read;
    }
}
