/*
 * Console step for replacing the key store password: bind pairs the current value with a y/n
 * replace prompt, and template stores the result of encryptInput for a new entry through
 * setAutoSignerKeyStorePassword.
 */
package com.vallavik.stomp.transport.app.cli;

import com.vallavik.stomp.transport.app.domain.SignerEncryptedFields;

public class CheckKeyStorePassCliCommand extends AbstractCliCommand {

  private CheckKeyStorePassCliCommand(String passKeyStore, String message) {
    super.init(passKeyStore, message);
  }

  public static CheckKeyStorePassCliCommand bind(String passKeyStore) {
    return new CheckKeyStorePassCliCommand(passKeyStore,
        "Пароль к хранилищу ключей не пуст, заменить? y/n");
  }
  @Override
  public void template(SignerEncryptedFields config) {
    System.out.print("Введите пароль к хранилищу ключей: ");
    String passKeyStore = encryptInput();
    config.setAutoSignerKeyStorePassword(passKeyStore);
  }

}
