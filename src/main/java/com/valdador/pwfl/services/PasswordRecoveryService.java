/*
 * Issues one-time password recovery codes and emails them to users. sendPasswordRecoveryEmail
 * makes a random 10-character code and stores it in an in-memory cache keyed by username. It then
 * picks a mail template by the user's language setting, puts the code into it and sends it over
 * SMTP configured from system properties. findForUser later maps a code back to its username, and
 * invalidateForUser removes it. init must run first, as @PostConstruct, because the cache is only
 * created there.
 */
package com.valdador.pwfl.services;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.talrarex.email.MailClient;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PasswordRecoveryService {
  private static final Logger log = LoggerFactory.getLogger(PasswordRecoveryService.class);
  
  private String PASSWORD_RECOVERY_TEMPLATE_PATH ="/templates/passwordRecoveryTemplate";
  private String PASSWORD_RECOVERY_TEMPLATE_EXTENSION ="html";
  private Integer PASSWORD_RECOVERY_CACHE_CLEAR_TIME_MIN =60;
  private Integer CODE_LENGTH = 10;
  
  private Cache<String, String> passwordRecoveryCodeCache;
  
  /**
   * Entries expire 60 minutes after they are written, so sending a new email restarts the clock
   * for that user.
   */
  @PostConstruct
  private void init() {
    passwordRecoveryCodeCache = CacheBuilder.newBuilder().
        expireAfterWrite(PASSWORD_RECOVERY_CACHE_CLEAR_TIME_MIN, TimeUnit.MINUTES).build();
  }
  
  
  
  /**
   * Rejects null, empty and whitespace-only addresses; for example "  " passes the first check but
   * trims to "" and fails the second.
   */
  public boolean hasEmailAddress(User user) {
    return StringUtils.isNotEmpty(user.getEmail()) 
        && StringUtils.isNotEmpty(user.getEmail().trim());
  }
  
 
  public void sendPasswordRecoveryEmail(User user) {
     log.debug("Generating password recovery code for user {}", user.getUserName());
     String uuid = generateRecoveryCode(user);
     log.debug("Sending password recovery email to {} for user {}", user.getEmail(), user.getUserName());
     HashMap<String,String> emailParams = new HashMap<String,String>();
     // The template is expected to contain the literal marker "@uuid@" wherever the code should
     // appear.
     emailParams.put("@uuid@", uuid.toString());
     
     Locale locale = getUserLocale(user);
     InputStream emailTemplate = getEmailTemplate(locale);
     sendEmail(user.getEmail(), 
        MessageHelper.getMessage("Resetowanie_hasla", locale), 
        emailTemplate, 
        emailParams);

     log.debug("Password recovery email for user {} has been sent", user.getUserName());
  }

  /**
   * Because the cache is keyed by username, a new code replaces any earlier one for the same user,
   * so only the code from the latest email can be resolved.
   */
  private String generateRecoveryCode(User user) {
    String uuid = generateUuid();
    passwordRecoveryCodeCache.put(user.getUserName(), uuid);
    return uuid;
  }
  
  /**
   * Each of the CODE_LENGTH characters is drawn independently and uniformly from 62 letters and
   * digits, giving 62^10 possible codes.
   */
  private String generateUuid() {
    final String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    final String lower = upper.toLowerCase();
    final String digits = "0123456789";
    final String allCharacters = upper + lower + digits;
    
    SecureRandom random = new SecureRandom();
    StringBuilder builder = new StringBuilder();  
    for (int i = 0; i < CODE_LENGTH; ++i) {  
        int index = random.nextInt(allCharacters.length());  
        char character = allCharacters.charAt(index);  
        builder.append(character);  
    }  
    return builder.toString();  
  }
  
  
  /**
   * For language "pl" this first tries /templates/passwordRecoveryTemplate_pl.html and otherwise
   * falls back to /templates/passwordRecoveryTemplate.html.
   */
  private InputStream getEmailTemplate(Locale locale) {
    String lang = locale.getLanguage();
    Optional<InputStream> localizedTemplate = getResource(
        PASSWORD_RECOVERY_TEMPLATE_PATH + "_" + lang + "." + PASSWORD_RECOVERY_TEMPLATE_EXTENSION);
    if(localizedTemplate.isPresent()) {
      return localizedTemplate.get();
    }
    
    // if template for specific language not found, take the default template
    Optional<InputStream> defaultTemplate = getResource(
        PASSWORD_RECOVERY_TEMPLATE_PATH + "." + PASSWORD_RECOVERY_TEMPLATE_EXTENSION);
    return defaultTemplate.get();
  }
  
  private Optional<InputStream> getResource(String path) {
    // getResourceAsStream returns null for a missing resource, and the Optional lets callers test
    // for that instead.
    return Optional.ofNullable(getClass().getResourceAsStream(path));
  }
  
  private Locale getUserLocale(User user) {
    UserSettingsService userSettingsService = ServiceFactory.getUserSettingsService();
    String lang = userSettingsService.getSetting(user.getUserName(), UserSettingsService.UserSetting.LANGUAGE);
    // A null or empty language setting falls back to English.
    return new Locale(StringUtils.defaultIfEmpty(lang, "en"));
  }
  
  @SneakyThrows
  private void sendEmail(String emailAddress, String subject, InputStream emailTemplateStream, Map<String,String> params) {
    String content = IOUtils.toString(emailTemplateStream);
    for (Map.Entry<String, String> param : params.entrySet()) {
      // replaceAll treats the key as a regular expression and the value as a replacement pattern;
      // "@uuid@" has no special characters, and the code is only letters and digits, so both
      // behave literally here.
      content = content.replaceAll(param.getKey(), param.getValue());
    }
    
    String mailServer = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_MAILSERVER);
    String smtpMailServer = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER);
    String smtpPort = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO).toString();
    String smtpUser = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPUSER);
    String user = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USER);
    String password = SystemProperties.getPassword(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USERPASSWORD);
    String confEmail = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_EMAIL);
    String smtpAuth = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPAUTH).toString();
    String useSSL = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESSL).toString();
    String userStartTls = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESTARTTLS).toString();
    MailClient mailClient = new MailClient(user, smtpUser, 
        password, mailServer, smtpMailServer, 
        smtpPort, smtpAuth, false, confEmail, useSSL, userStartTls);
    // The message is attempted once.
    mailClient.setTryCount(1);
  
    mailClient.sendMessage(emailAddress, subject, content, true);
  }

  /**
   * Scans every live entry for a matching value and returns its username. It returns empty when
   * the code is unknown or has expired. If two users hold the same code, whichever entry the scan
   * meets first wins.
   */
  public Optional<String> findForUser(String uuid) {
    return passwordRecoveryCodeCache.asMap().entrySet().stream()
      .filter(entry -> entry.getValue().equals(uuid)).map(entry -> entry.getKey()).findFirst();
  }

  /**
   * Does nothing if the user has no code; once removed, that code no longer resolves through
   * findForUser.
   */
  public void invalidateForUser(String username) {
    passwordRecoveryCodeCache.invalidate(username);
  }
  
}
