/*
 * Pairs a display name with an int value; toString returns just the name, so it can serve directly
 * as a list label.
 */
package eli.dayosoft.com.eli;

public class NamedOption {
    String name;
    int value;

    public NamedOption(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
