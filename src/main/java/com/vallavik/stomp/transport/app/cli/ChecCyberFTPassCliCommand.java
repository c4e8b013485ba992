package com.vallavik.stomp.transport.app.cli;

import com.vallavik.stomp.transport.app.domain.SignerEncryptedFields;

public class ChecCyberFTPassCliCommand extends AbstractCliCommand {

  private ChecCyberFTPassCliCommand(String cyberFTPass, String message) {
    super.init(cyberFTPass, message);
  }

  public static ChecCyberFTPassCliCommand bind(String cyberFTPass) {
    return new ChecCyberFTPassCliCommand(cyberFTPass,
        "Пароль к транспорту CyberFT не пуст, заменить? y/n");
  }
  @Override
  public void template(SignerEncryptedFields config) {
    System.out.print("Введите пароль входа в CyberFT: ");
    String passCyberFT = encryptInput();
    config.setCyberFTPass(passCyberFT);
  }

}
