package backend;

/** Stand-in for the app's backend (placeholder until the server lands). */
public class Server {
}
