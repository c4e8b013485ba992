/*
 * Console step for replacing the CyberFT transport password: bind pairs the current value with a
 * y/n replace prompt, and template stores the result of encryptInput for a new entry through
 * setCyberFTPass.
 */
package com.vallavik.stomp.transport.app.cli;

import com.vallavik.stomp.transport.app.domain.SignerEncryptedFields;

public class CheckCyberFTPassCliCommand extends AbstractCliCommand {

  private CheckCyberFTPassCliCommand(String cyberFTPass, String message) {
    super.init(cyberFTPass, message);
  }

  public static CheckCyberFTPassCliCommand bind(String cyberFTPass) {
    return new CheckCyberFTPassCliCommand(cyberFTPass,
        "Пароль к транспорту CyberFT не пуст, заменить? y/n");
  }
  @Override
  public void template(SignerEncryptedFields config) {
    System.out.print("Введите пароль входа в CyberFT: ");
    String passCyberFT = encryptInput();
    config.setCyberFTPass(passCyberFT);
  }

}
