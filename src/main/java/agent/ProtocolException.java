package agent;

/**
 * A failure of the server session. The code tells which: 111 login refused, 118 no answer from
 * the address server, 120 input/output, 121 not permitted, 122 not connected, 123 server not
 * found, 124 not the protocol's answer. Kind 0 ends the session, kind 1 is one failed send or read.
 */
public class ProtocolException extends Exception {
    int code;
    int kind;

    public ProtocolException(int code, int kind) {
        this(code, kind, null);
    }

    public ProtocolException(int code, int kind, String detail) {
        super(detail);
        this.code = code;
        this.kind = kind;
    }

    /** Shows the failure in an alert; a session that ended also stops its pings and shows the main menu. */
    public static void report(ProtocolException e) {
        String text;
        switch (e.code) {
        case 111:
            text = "Неверный логин или пароль";
            break;
        case 118:
            text = "Нет ответа сервера";
            break;
        case 121:
            text = "Соединение не разрешено";
            break;
        case 122:
            text = "Нет соединения";
            break;
        case 123:
            text = "Сервер не найден";
            break;
        case 124:
            text = "Неверный ответ сервера";
            break;
        default:
            text = "Ошибка передачи";
        }
        if (e.getMessage() != null) {
            text += "\n" + e.getMessage();
        }
        if (e.kind == 0) {
            PacketSession.stop();
            AgentUi.showMainMenu();
        }
        AgentUi.showAlert("Ошибка " + e.code, text);
    }
}
