package ws.pomelo.shutapp;

/**
 * What came in, read without opening WhatsApp: the last chats screen.
 */
public class SpyActivity extends UserList {
}
