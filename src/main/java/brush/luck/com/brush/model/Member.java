/*
 * Holds one row of a shielded chat user: its own id, the uid it is stored under, the chat user
 * name, the nickname and the avatar. Only the last three have getters; id and uid can be written
 * but not read back through this class.
 */
package brush.luck.com.brush.model;

/**
 * A chat user the signed-in user has shielded (MemberDB's member table).
 */
public class Member {
    private String id;
    private String uid;
    private String username;
    private String nickname;
    private String avatar;

    public void setId(String id) {
        this.id = id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
