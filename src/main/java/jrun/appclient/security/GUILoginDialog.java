/*
 * Collects a username and passphrase through a Swing dialog. Each constructor builds a
 * PassphraseDialog on a new JFrame with the title "Login for <entity>:" and shows it at once. The
 * getters then read the dialog's username and passphrase fields. main runs the dialog on its own
 * and prints both values.
 */
package jrun.appclient.security;

import javax.security.auth.callback.Callback;
import javax.swing.JFrame;

import solberel.util.RB;

public final class GUILoginDialog implements LoginDialog {
  private String entity;
  private PassphraseDialog passphraseDialog;

  public GUILoginDialog() {
    this("user");
  }

  public GUILoginDialog(String entity) {
    this.entity = entity;
    JFrame f = new JFrame();
    passphraseDialog = new PassphraseDialog(f, "Login for " +
        entity + ":");
    passphraseDialog.show();
  }

  /**
   * The entity argument shapes only the title; the field is set to "user" whatever is passed.
   */
  public GUILoginDialog(String entity, Callback[] callbacks) {
    this.entity = "user";
    JFrame f = new JFrame();
    passphraseDialog = new PassphraseDialog(f,
        "Login for " +
                                            entity + ":", callbacks);
    passphraseDialog.show();
  }

  public String getUserName() {
    return passphraseDialog.username;
  }

  public String getPassword() {
    return passphraseDialog.passphrase;
  }

  /**
   * The no-argument constructor already shows the dialog, so the prints read whatever values it
   * holds afterwards.
   */
  public static void main(String[] args) {
    GUILoginDialog gui = new GUILoginDialog();
    System.out.println(RB.getString(GUILoginDialog.class,
                                    "GUILoginDialog.EnterpriseSecurityUsername",
                                    gui.getUserName()));
    System.out.println(RB.getString(GUILoginDialog.class,
                                    "GUILoginDialog.EnterpriseSecurityPassword",
                                    gui.getPassword()));
  }
}
