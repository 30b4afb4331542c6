/*
 * Shows a modal Swing dialog with a name field and a password field, labelled with the prompts of
 * any NameCallback and PasswordCallback passed in, or with default text. The constructor builds,
 * packs and centres the dialog. Because it is modal, showing it blocks the caller until
 * actionPerformed runs on OK, Cancel or Enter. That copies the typed values into username,
 * passphrase and the callbacks, then disposes the dialog.
 */
package jrun.appclient.security;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Modal dialog that asks for a user name and a password. OK keeps them in username and
 * passphrase, and hands them to the name and password callbacks it was given; Cancel leaves
 * both null.
 */
public class PassphraseDialog extends JDialog implements ActionListener {

  /**
   * Both stay null unless a non-Cancel action fires, so a caller reads them after the dialog
   * closes to tell OK from Cancel.
   */
  public String username;
  public String passphrase;

  /**
   * May be null when the two-argument constructor is used; every loop over it guards against that.
   */
  private Callback[] callbacks;
  private JTextField nameField = new JTextField(20);
  private JPasswordField passwordField = new JPasswordField(20);
  private JButton okButton = new JButton("OK");
  private JButton cancelButton = new JButton("Cancel");

  public PassphraseDialog(JFrame frame, String title) {
    this(frame, title, null);
  }

  public PassphraseDialog(JFrame frame, String title, Callback[] callbacks) {
    // The true argument makes the dialog modal.
    super(frame, title, true);
    this.callbacks = callbacks;

    JPanel fields = new JPanel(new GridLayout(2, 2));
    fields.add(new JLabel(prompt(NameCallback.class, "User name:")));
    fields.add(nameField);
    fields.add(new JLabel(prompt(PasswordCallback.class, "Password:")));
    fields.add(passwordField);
    JPanel buttons = new JPanel();
    buttons.add(okButton);
    buttons.add(cancelButton);
    getContentPane().add(fields, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);

    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    // Enter in the password field fires actionPerformed with a source that is not cancelButton, so
    // it acts like OK.
    passwordField.addActionListener(this);
    getRootPane().setDefaultButton(okButton);
    pack();
    setLocationRelativeTo(frame);
  }

  /**
   * The prompt of the first callback of the given kind, or the default text.
   */
  private String prompt(Class kind, String text) {
    // The first callback of the requested kind wins; with NameCallback("Login:") and
    // PasswordCallback("PIN:") the labels read "Login:" and "PIN:". With no callbacks or no match,
    // the default text is used.
    for (int i = 0; callbacks != null && i < callbacks.length; i++) {
      if (callbacks[i] instanceof NameCallback && kind == NameCallback.class)
        return ((NameCallback) callbacks[i]).getPrompt();
      if (callbacks[i] instanceof PasswordCallback && kind == PasswordCallback.class)
        return ((PasswordCallback) callbacks[i]).getPrompt();
    }
    return text;
  }

  public void actionPerformed(ActionEvent e) {
    // Any source other than cancelButton counts as OK, including the password field's action.
    if (e.getSource() != cancelButton) {
      username = nameField.getText();
      passphrase = new String(passwordField.getPassword());
      // Every NameCallback gets the name and every PasswordCallback the password; callbacks of
      // other types are left as they are.
      for (int i = 0; callbacks != null && i < callbacks.length; i++) {
        if (callbacks[i] instanceof NameCallback)
          ((NameCallback) callbacks[i]).setName(username);
        else if (callbacks[i] instanceof PasswordCallback)
          ((PasswordCallback) callbacks[i]).setPassword(passwordField.getPassword());
      }
    }
    // Runs for Cancel too, so the dialog always closes and a blocked caller resumes.
    dispose();
  }
}
