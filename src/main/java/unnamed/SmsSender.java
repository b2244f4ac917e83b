package unnamed;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import multime.MultiME;
import multime.io.FakeConnector;

public final class SmsSender implements Runnable
{
    static
    {
      MultiME.classLoaded("df");
    }

  private String url = null;
  private String payload = null;

  private BaseCanvas reporter = null;

  private boolean useAltText = false;

  public SmsSender(BaseCanvas baseCanvas, String dest, String msg, boolean useAltText)
  {
    reporter = baseCanvas;
    this.useAltText = useAltText;

    StringBuffer digitsBuffer = new StringBuffer();
    if (dest != null) {
      for (int index = 0; index < dest.length(); index++) {
        // A '+' is kept only as the first character, so "+1 (555) 01" becomes "+155501".
        if ((Character.isDigit(dest.charAt(index))) || ((dest.charAt(index) == '+') && (index == 0)))
          digitsBuffer.append(dest.charAt(index));
      }
    }
    String digits = digitsBuffer.toString();
    url = ("sms://" + digits + ":5000");
    payload = msg;
  }

  public final void start2() {
    new Thread(this).start();
  }

  public final void run() {
    MessageConnection connection = null;
    try {
      connection = (MessageConnection)FakeConnector.open(url);

      TextMessage msg = null;
      msg = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
      msg.setPayloadText(payload);

      connection.send(msg);
      // The success text is chosen by useAltText.
      reporter.showLoading("SMS", AppUtil.getString(useAltText ? 82 : 123), "SMS");
    } catch (Throwable e) {
      // Any Throwable, including a failed open, shows the failure text.
      reporter.showLoading("SMS", AppUtil.getString(83), "SMS");
    } finally {
      if (connection != null)
        try {
          // Errors on close are ignored.
          connection.close();
        }
        catch (Exception e)
        {
        }
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("df");
  }

  public static void staticSuperCleaningRoutine() {}
}
