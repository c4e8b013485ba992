/*
 * Console step for replacing the private key password: bind pairs the current value with a y/n
 * replace prompt, and template stores the result of encryptInput for a new entry through
 * setAutoSignerPrivateKeyPassword.
 */
package com.vallavik.stomp.transport.app.cli;

import com.vallavik.stomp.transport.app.domain.SignerEncryptedFields;

public class CheckPrivateKeyPassCliCommand extends AbstractCliCommand {

  private CheckPrivateKeyPassCliCommand(String passPrivateKey, String message) {
    super.init(passPrivateKey, message);
  }

  public static CheckPrivateKeyPassCliCommand bind(String passPrivateKey) {
    return new CheckPrivateKeyPassCliCommand(passPrivateKey,
        "Пароль к закрытому ключу не пуст, заменить? y/n");
  }
  @Override
  public void template(SignerEncryptedFields config) {
    System.out.print("Введите пароль к закрытому ключу: ");
    String passSecretKey = encryptInput();
    config.setAutoSignerPrivateKeyPassword(passSecretKey);

  }

}
