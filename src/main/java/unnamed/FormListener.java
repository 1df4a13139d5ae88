package unnamed;

// Told by AccountForm when the player leaves its input fields with Back.
public interface FormListener {
    void onRegisterBack();

    void onLoginBack();
}
