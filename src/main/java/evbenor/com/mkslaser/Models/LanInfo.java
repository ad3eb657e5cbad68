package evbenor.com.mkslaser.Models;

/**
 * A language choice: the name shown in the list and the code saved under LANGUAGE.
 */
public class LanInfo {
    private String name;
    private String value;

    public LanInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
