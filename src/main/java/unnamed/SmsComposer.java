/*
 * Shows an SMS form with a phone number field and a text field of up to 160 characters, and sends
 * its contents as a text message. Screen items and commands are made lazily on first use, and
 * getForm wires the form's commands to commandAction. Send opens a message connection, builds the
 * message from the two fields and hands it to a background thread. That thread shows a progress
 * alert, sends, reports the outcome over the form and closes the connection. setText may be called
 * before or after the form exists; the text is kept in pendingText and becomes the text field's
 * initial value.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import welviZo.UTMmidlet;

/** SMS screen, sending 
 */
public final class SmsComposer implements CommandListener {

    /**
     * Owning MIDlet, which Display.getDisplay uses to find the screen for alerts.
     */
    private UTMmidlet midlet; 
    /**
     * Text for the message field, read only when that field is created.
     */
    private String pendingText = "";
    /**
     * Connection for the current send, replaced on every send and closed by the sending thread.
     */
    private MessageConnection connection;

    private Gauge sendingGauge = null;
    /**
     * Screen shown again when the user chooses Back.
     */
    private Displayable returnScreen = null;

    private Form form;
    private Command backCommand;
    private Command sendCommand;
    private TextField phoneField;
    private TextField messageField;
    private Alert sendingAlert;

    public SmsComposer(UTMmidlet m, Displayable returnScreen) {
        midlet = m; 
        this.returnScreen = returnScreen;
        form = null;
    }

    /**
     * With no alert, switches straight to d; otherwise shows the alert and moves to d once the
     * alert is dismissed or times out.
     */
    public final void showAlert(Alert a, Displayable d) {
        Display display = getDisplay();
        if (a == null) {
            display.setCurrent(d); // go to this
        } else {
            display.setCurrent(a, d);
        }
    }

    // Returns an initialized instance of form component.
    public final Form getForm() {
        if (form == null) {
            form = new Form("SMS",
                    new Item[]{getPhoneField(), getMessageField()});
            form.addCommand(getBackCommand());
            form.addCommand(getSendCommand());
            form.setCommandListener(this);
        }
        return form;
    }

    private TextField getPhoneField() {
        if (phoneField == null) {
            phoneField = new TextField("Phone number", null, 20, TextField.PHONENUMBER);
        }
        return phoneField;
    }

    private TextField getMessageField() {
        if (messageField == null) {
            messageField = new TextField("Text (160)", pendingText, 160, TextField.ANY);
            messageField.setLayout(Item.LAYOUT_DEFAULT);
        }
        return messageField;
    }

    public final void commandAction(Command c, Displayable d) {
        // Only commands from this form are handled, and Back leaves without sending.
        if (d == form) {
            if (c == backCommand) {
                UTMmidlet.getDisplay().setCurrent(returnScreen);
                return;
            } else if (c == sendCommand) {
                send();
            }
        }
    }

    private Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 0);
        }
        return backCommand;
    }

    private Command getSendCommand() {
        if (sendCommand == null) {
            sendCommand = new Command("Send", Command.ITEM, 0);
        }
        return sendCommand;
    }

    /**
     * Built once and reused. FOREVER keeps it on screen until the next setCurrent call replaces
     * it, which the sending thread does with the confirmation or error.
     */
    public final Alert getSendingAlert() {
        if (sendingAlert == null) {
            sendingAlert = new Alert(null, "Sending...", null, null);
            try {
                sendingAlert.setIndicator(getSendingGauge());
            } catch (IllegalArgumentException e) {
                // MicroEmulator 2.0.4 refuses every gauge as an indicator; the alert shows without it.
            }
            sendingAlert.setTimeout(Alert.FOREVER);
        }
        return sendingAlert;
    }

    private Display getDisplay() {
        return Display.getDisplay(midlet);
    }

    public final void showSentConfirmation() {
        Alert a = new Alert(null, "Message sent", null, AlertType.CONFIRMATION);
        a.setTimeout(3000);
        showAlert(a, getForm());
    }

    /**
     * Error alerts use the default timeout and return to the form so the user can edit and retry.
     */
    public final void showError(String s) {
        Alert a = new Alert("Sms sending", "" + s, null, AlertType.ERROR);
        showAlert(a, getForm());
    }

    private Gauge getSendingGauge() {
        if (sendingGauge == null) {
            sendingGauge = new Gauge(null, false, Gauge.INDEFINITE,
                    Gauge.CONTINUOUS_RUNNING);
        }
        return sendingGauge;
    }

    /**
     * Cuts the text to 160 characters and turns every character outside printable ASCII (codes
     * 32-126) into a space, so "a\tb" becomes "a b". replace changes every copy of a character at
     * once and keeps the length, so l stays valid. A null text throws NullPointerException.
     */
    public final void setText(String text) {

        if (text.length() > 160) {
            text = text.substring(0, 160);
        }

        int l = text.length();
        for (int n = 0; n < l; n++) {
            if (text.charAt(n) < 32 || text.charAt(n) > 126) {
                text = text.replace(text.charAt(n), ' ');
            }
        }

        // The message field is item 1 of the form, so it is removed and a new one built from
        // pendingText is appended in its place.
        if (form != null) {
            form.delete(1); //magic number: pos of text box
            messageField = null;
            pendingText = text;
            form.append(getMessageField());
        } else {
            pendingText = text;
        }
    }

    /**
     * Port 5000 in the open string is this connection's local port; the recipient address is set
     * on each message. A failed open shows an error and sends nothing.
     */
    private void send() {

        try {
            connection = (MessageConnection) Connector.open("sms://:5000");

        } catch (IOException ioe) {
            showError("Not sent");
            return;
        }


        sendMessage(buildMessage());
    }

    private TextMessage buildMessage() {
        TextMessage msg = (TextMessage) connection.
                newMessage(MessageConnection.TEXT_MESSAGE);
        msg.setAddress("sms://" + phoneField.getString());
        msg.setPayloadText(messageField.getString());
        return msg;
    }

    /**
     * connection.send blocks, so it runs on a new thread and the command callback returns at once.
     * I/O and argument failures show "Not sent", while a SecurityException reports missing
     * permission.
     */
    private void sendMessage(final TextMessage message) {
        Thread sendThread = new Thread() {
            public void run() {
                try {
                    showAlert(getSendingAlert(), getForm()); //show flashing widget
                    connection.send(message);
                    showSentConfirmation();
                } catch (InterruptedIOException iie) {
                    showError("Not sent");
                } catch (IOException ioe) {
                    showError("Not sent");
                } catch (IllegalArgumentException iae) {
                    showError("Not sent");
                } catch (SecurityException se) {
                    showError("No permission to send");
                } finally {
                    // Each send opens its own connection on the port, so it is released here.
                    try {
                        connection.close();
                    } catch (IOException ioe) {
                    }
                }
            }
        };
        sendThread.start();
    }
}
