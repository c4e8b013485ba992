/*
 * Runs a subclass's template on a config from the console, asking first for confirmation when
 * paramToCheck is non-empty. init must be called before write. encryptInput reads one token,
 * encrypts it and prints the result.
 */
package com.vallavik.stomp.transport.app.cli;

import com.vallavik.stomp.transport.app.domain.SignerEncryptedFields;
import com.vallavik.stomp.transport.app.util.EncryptionUtils;

import java.util.Scanner;

public abstract class AbstractCliCommand {

  private String paramToCheck;
  private String message;

  public void init(String paramToCheck, String message) {
    this.paramToCheck = paramToCheck;
    this.message = message;
  }

  public void write(SignerEncryptedFields config) {
    Scanner scanner = new Scanner(System.in);
    if(paramToCheck.isEmpty()) {
      template(config);
    } else {
      System.out.println(message);
      // Only the token "y" proceeds; any other answer leaves the password unchanged.
      if(scanner.hasNext("y")) {
        template(config);
      } else {
        System.out.println("Пароль не изменен");
      }
    }
  }

  /**
   * Blocks until a token is entered.
   */
  String encryptInput() {
    Scanner scanner = new Scanner(System.in);
    String passSecretKey = scanner.next();
    passSecretKey = EncryptionUtils.encryptPswd(passSecretKey);
    System.out.println("Результат : " + passSecretKey);
    return passSecretKey;
  }

  public abstract void template(SignerEncryptedFields config);
}
