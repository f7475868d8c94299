/*
 * Carries one bus entry as six strings that the constructor sets once and the getters read back.
 * Time and price are kept as text, so nothing here parses, checks or formats them.
 */
package id.ixtanex.siti.model.data;

public class DataBus {

    public String bis;
    public String terminal;
    public String type;
    public String time;
    public String phone;
    public String price;

    public DataBus(String bis, String terminal, String type, String time, String phone, String price) {
        this.bis = bis;
        this.terminal = terminal;
        this.type = type;
        this.time = time;
        this.phone = phone;
        this.price = price;
    }

    public String getBis() {
        return bis;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getType() {
        return type;
    }

    public String getTime() {
        return time;
    }

    public String getPhone() {
        return phone;
    }

    public String getPrice() {
        return price;
    }
}
