/* Stand-in for the JSR-120 javax.wireless.messaging.Message interface. */
package javax.wireless.messaging;

public interface Message {

    String getAddress();

    void setAddress(String address);
}
