/*
 * Supplies the chat text for a fixed set of user interface languages and turns a typed language
 * name into one of them. fromInput normalizes the input and matches it against each constant's key
 * or short aliases; commandList builds the list of accepted keys. text picks the chosen language's
 * table, looks up a message key, and fills the template's %s placeholders with String.format.
 * Every non-English table falls back to the English table for keys it does not define, and the
 * English table falls back to the key itself. The enum holds no mutable state, so all constants
 * can be shared freely.
 */
package dk.ralmevia.goveedamage;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Declaration order matters: values() follows it, so it sets the order of commandList's output and
 * the order fromInput tests candidates in. No key or alias belongs to two constants, so at most
 * one constant can match an input and the order never changes which one is found.
 */
public enum GoveeLanguage {
    ENGLISH("english", "English"),
    SWEDISH("swedish", "Svenska"),
    GERMAN("german", "Deutsch"),
    FRENCH("french", "Francais"),
    JAPANESE("japanese", "日本語"),
    RUSSIAN("russian", "Русский"),
    CHINESE("chinese", "中文"),
    FINNISH("finnish", "Suomi");

    /**
     * Lowercase word matched exactly by fromInput after normalization and joined by commandList;
     * it stays ASCII so it can be typed in a command.
     */
    public final String key;
    /**
     * Name written in the language itself, kept separate from key; fromInput never compares
     * against it, so typing "Deutsch" only matches if it is also a key or alias.
     */
    public final String displayName;

    GoveeLanguage(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    public static Optional<GoveeLanguage> fromInput(String input) {
        // Trimming and lowercasing with Locale.ROOT makes " SV " and "sv" equal regardless of the
        // JVM's default locale, so case rules such as Turkish dotted i cannot change the result. A
        // null input throws NullPointerException here, before any lookup.
        String normalized = input.trim().toLowerCase(Locale.ROOT);
        // Each constant is tried in turn on its key, then its aliases; for example "Tysk" becomes
        // "tysk", fails every key, and matches GERMAN's alias. Empty or unknown input matches
        // nothing and yields Optional.empty().
        return Arrays.stream(values())
                .filter(language -> language.key.equals(normalized) || alias(language, normalized))
                .findFirst();
    }

    public static String commandList() {
        // Only keys are listed, not aliases, giving "english, swedish, german, french, japanese,
        // russian, chinese, finnish" for the current constants.
        return Arrays.stream(values()).map(language -> language.key).collect(Collectors.joining(", "));
    }

    public String text(String key, Object... args) {
        // The switch expression has no default, so the compiler demands a branch for every
        // constant; adding a language fails to compile until it gets a case here and in alias.
        String template = switch (this) {
            case ENGLISH -> english(key);
            case SWEDISH -> swedish(key);
            case GERMAN -> german(key);
            case FRENCH -> french(key);
            case JAPANESE -> japanese(key);
            case RUSSIAN -> russian(key);
            case CHINESE -> chinese(key);
            case FINNISH -> finnish(key);
        };
        // Plain %s placeholders consume args in order, so callers must pass them in the order the
        // English template expects; for example ENGLISH.text("savedDevices", 2, "a, b") gives
        // "Saved 2 Govee lights: a, b". Surplus args are ignored by String.format, while too few
        // throw MissingFormatArgumentException.
        return String.format(template, args);
    }

    private static boolean alias(GoveeLanguage language, String input) {
        // Input arrives already trimmed and lowercased from fromInput, so these exact comparisons
        // cover any spacing or case of the alias.
        return switch (language) {
            case ENGLISH -> input.equals("en") || input.equals("engelsk");
            case SWEDISH -> input.equals("sv") || input.equals("svensk");
            case GERMAN -> input.equals("de") || input.equals("tysk");
            case FRENCH -> input.equals("fr") || input.equals("fransk");
            case JAPANESE -> input.equals("ja") || input.equals("jp") || input.equals("japansk");
            case RUSSIAN -> input.equals("ru") || input.equals("russisk");
            // CHINESE accepts two two-letter codes and two spellings of the longer word, so each
            // of these four strings selects it.
            case CHINESE -> input.equals("zh") || input.equals("cn") || input.equals("kinesisk") || input.equals("kinisisk");
            case FINNISH -> input.equals("fi") || input.equals("finsk");
        };
    }

    private static String english(String key) {
        // Matching is an exact, case-sensitive String switch; a null key throws
        // NullPointerException rather than reaching the default branch.
        return switch (key) {
            case "scanning" -> "Scanning for Govee LAN lights...";
            case "noDevicesFull" -> "No lights found. Check LAN Control, same Wi-Fi, and UDP 4001-4003.";
            case "manualIpHint" -> "You can add them manually with /setup ip 192.168.1.40 192.168.1.41";
            // Two placeholders, filled in order by the caller's args: first a count, then the list
            // of lights.
            case "savedDevices" -> "Saved %s Govee lights: %s";
            case "testSentAuto" -> "Test flash sent. Take damage in-game to trigger it automatically.";
            case "noDevices" -> "No lights found.";
            case "foundSaved" -> "Found and saved: %s";
            case "sendingTest" -> "Sending clear test flash...";
            case "noSaved" -> "No saved lights. Run /setup first or use /setup ip ...";
            case "testSentTo" -> "Test flash sent to: %s";
            // Both placeholders come from the caller; the template adds only the word between
            // them.
            case "solidDone" -> "%s Devices: %s";
            case "redDone" -> "Set lights to red.";
            case "whiteDone" -> "Set lights to white.";
            case "powerDone" -> "%s: %s";
            // The on and off entries, like enabled and disabled below, carry no placeholders, so
            // they produce fixed words.
            case "on" -> "On";
            case "off" -> "Off";
            case "statusAsk" -> "Asking lights for status...";
            // Three placeholders, so callers must supply three args, in the order device, reply,
            // brightness.
            case "statusOk" -> "%s replies: %s, brightness %s";
            case "statusNoReply" -> "%s does not reply to devStatus.";
            case "invalidIps" -> "No valid IPs. Use e.g. /setup ip 192.168.68.141 192.168.68.142";
            case "savedIps" -> "Saved IP addresses: %s";
            case "runTest" -> "Run /setup test to try them.";
            case "rainbowNoDevices" -> "No saved lights. Run /setup scan first.";
            case "rainbowDone" -> "Idle rainbow %s for: %s";
            case "enabled" -> "enabled";
            case "disabled" -> "disabled";
            case "languageSet" -> "Language set to %s.";
            case "languageUnknown" -> "Unknown language. Use: %s";
            case "help0" -> "/setup - scan, save found lights, and test flash";
            case "help1" -> "/setup scan - scan and save lights";
            case "help2" -> "/setup test - send a clear test flash";
            case "help3" -> "/setup red and /setup white - test colors";
            case "help4" -> "/setup rainbow on/off - toggle idle rainbow";
            case "help5" -> "/setup on and /setup off - test power";
            case "help6" -> "/setup status - test LAN command replies";
            // The language list here is hand-written rather than built by commandList, so adding
            // or renaming a constant's key means editing this line and the Swedish one too.
            case "help7" -> "/setup language english/swedish/german/french/japanese/russian/chinese/finnish";
            case "help8" -> "/setup ip 192.168.1.40 192.168.1.41 - save IPs manually";
            // Terminal fallback for every table: an unknown key is returned as its own text, so
            // the user sees the raw key instead of an error from the lookup.
            default -> key;
        };
    }

    private static String swedish(String key) {
        // Swedish is the one non-English table with help0 to help8, so its help lines are
        // translated apart from the language list.
        return switch (key) {
            case "scanning" -> "Söker efter Govee LAN-lampor...";
            case "noDevicesFull" -> "Inga lampor hittades. Kontrollera LAN Control, samma Wi-Fi och UDP 4001-4003.";
            case "manualIpHint" -> "Du kan lägga till dem manuellt med /setup ip 192.168.1.40 192.168.1.41";
            case "savedDevices" -> "Sparade %s Govee-lampor: %s";
            case "testSentAuto" -> "Testblink skickat. Ta skada i spelet för att trigga automatiskt.";
            case "noDevices" -> "Inga lampor hittades.";
            case "foundSaved" -> "Hittade och sparade: %s";
            case "sendingTest" -> "Skickar tydligt testblink...";
            case "noSaved" -> "Inga sparade lampor. Kör /setup först eller använd /setup ip ...";
            case "testSentTo" -> "Testblink skickat till: %s";
            case "solidDone" -> "%s Enheter: %s";
            case "redDone" -> "Lamporna sattes till rött.";
            case "whiteDone" -> "Lamporna sattes till vitt.";
            case "powerDone" -> "%s: %s";
            case "on" -> "På";
            case "off" -> "Av";
            case "statusAsk" -> "Frågar lamporna om status...";
            case "statusOk" -> "%s svarar: %s, ljusstyrka %s";
            case "statusNoReply" -> "%s svarar inte på devStatus.";
            case "invalidIps" -> "Inga giltiga IP-adresser. Använd t.ex. /setup ip 192.168.68.141 192.168.68.142";
            case "savedIps" -> "Sparade IP-adresser: %s";
            case "runTest" -> "Kör /setup test för att prova dem.";
            case "rainbowNoDevices" -> "Inga sparade lampor. Kör /setup scan först.";
            case "rainbowDone" -> "Idle-regnbåge %s för: %s";
            case "enabled" -> "på";
            case "disabled" -> "av";
            case "languageSet" -> "Språk satt till %s.";
            case "languageUnknown" -> "Okänt språk. Använd: %s";
            case "help0" -> "/setup - sök, spara lampor och testblinka";
            case "help1" -> "/setup scan - sök och spara lampor";
            case "help2" -> "/setup test - skicka tydligt testblink";
            case "help3" -> "/setup red och /setup white - testa färger";
            case "help4" -> "/setup rainbow on/off - slå idle-regnbåge på/av";
            case "help5" -> "/setup on och /setup off - testa ström";
            case "help6" -> "/setup status - testa LAN-svar";
            // Same hand-written key list as the English help7, kept in English because the keys
            // themselves are what must be typed.
            case "help7" -> "/setup language english/swedish/german/french/japanese/russian/chinese/finnish";
            case "help8" -> "/setup ip 192.168.1.40 192.168.1.41 - spara IP manuellt";
            // Keys missing here resolve through the English table, then to the key itself.
            default -> english(key);
        };
    }

    private static String german(String key) {
        // German defines no help0 to help8, so those keys fall through the default branch and show
        // the English help lines; the same holds for the French, Japanese, Russian, Chinese and
        // Finnish tables.
        return switch (key) {
            case "scanning" -> "Suche nach Govee-LAN-Lichtern...";
            case "noDevicesFull" -> "Keine Lichter gefunden. Prüfe LAN Control, gleiches WLAN und UDP 4001-4003.";
            case "manualIpHint" -> "Du kannst sie manuell hinzufügen mit /setup ip 192.168.1.40 192.168.1.41";
            // Word order differs from English but the count still comes first and the list second,
            // matching the order callers pass args in.
            case "savedDevices" -> "%s Govee-Lichter gespeichert: %s";
            case "testSentAuto" -> "Testblinken gesendet. Nimm im Spiel Schaden, um es automatisch auszulösen.";
            case "noDevices" -> "Keine Lichter gefunden.";
            case "foundSaved" -> "Gefunden und gespeichert: %s";
            case "sendingTest" -> "Sende deutliches Testblinken...";
            case "noSaved" -> "Keine gespeicherten Lichter. Nutze zuerst /setup oder /setup ip ...";
            case "testSentTo" -> "Testblinken gesendet an: %s";
            case "solidDone" -> "%s Geräte: %s";
            case "redDone" -> "Lichter auf Rot gesetzt.";
            case "whiteDone" -> "Lichter auf Weiß gesetzt.";
            case "powerDone" -> "%s: %s";
            case "on" -> "An";
            case "off" -> "Aus";
            case "statusAsk" -> "Frage Lichtstatus ab...";
            case "statusOk" -> "%s antwortet: %s, Helligkeit %s";
            case "statusNoReply" -> "%s antwortet nicht auf devStatus.";
            case "invalidIps" -> "Keine gültigen IPs. Nutze z.B. /setup ip 192.168.68.141 192.168.68.142";
            case "savedIps" -> "IP-Adressen gespeichert: %s";
            case "runTest" -> "Nutze /setup test, um sie zu testen.";
            case "rainbowNoDevices" -> "Keine gespeicherten Lichter. Nutze zuerst /setup scan.";
            case "rainbowDone" -> "Idle-Regenbogen %s für: %s";
            case "enabled" -> "aktiviert";
            case "disabled" -> "deaktiviert";
            case "languageSet" -> "Sprache auf %s gesetzt.";
            case "languageUnknown" -> "Unbekannte Sprache. Nutze: %s";
            default -> english(key);
        };
    }

    private static String french(String key) {
        // Same key set as the German table, so help keys again resolve to English text.
        return switch (key) {
            case "scanning" -> "Recherche des lampes Govee LAN...";
            case "noDevicesFull" -> "Aucune lampe trouvée. Vérifie LAN Control, le même Wi-Fi et UDP 4001-4003.";
            case "manualIpHint" -> "Tu peux les ajouter avec /setup ip 192.168.1.40 192.168.1.41";
            case "savedDevices" -> "%s lampes Govee enregistrées: %s";
            case "testSentAuto" -> "Flash de test envoyé. Prends des dégâts en jeu pour déclencher automatiquement.";
            case "noDevices" -> "Aucune lampe trouvée.";
            case "foundSaved" -> "Trouvé et enregistré: %s";
            case "sendingTest" -> "Envoi du flash de test...";
            case "noSaved" -> "Aucune lampe enregistrée. Lance /setup ou utilise /setup ip ...";
            case "testSentTo" -> "Flash de test envoyé à: %s";
            case "solidDone" -> "%s Appareils: %s";
            case "redDone" -> "Lampes réglées en rouge.";
            case "whiteDone" -> "Lampes réglées en blanc.";
            case "powerDone" -> "%s: %s";
            case "on" -> "Allumé";
            case "off" -> "Éteint";
            case "statusAsk" -> "Demande du statut des lampes...";
            case "statusOk" -> "%s répond: %s, luminosité %s";
            case "statusNoReply" -> "%s ne répond pas à devStatus.";
            case "invalidIps" -> "Aucune IP valide. Utilise par ex. /setup ip 192.168.68.141 192.168.68.142";
            case "savedIps" -> "Adresses IP enregistrées: %s";
            case "runTest" -> "Lance /setup test pour essayer.";
            case "rainbowNoDevices" -> "Aucune lampe enregistrée. Lance d'abord /setup scan.";
            case "rainbowDone" -> "Arc-en-ciel idle %s pour: %s";
            case "enabled" -> "activé";
            case "disabled" -> "désactivé";
            case "languageSet" -> "Langue réglée sur %s.";
            case "languageUnknown" -> "Langue inconnue. Utilise: %s";
            default -> english(key);
        };
    }

    private static String japanese(String key) {
        // Only the message keys are shared; any key added here must also exist in the English
        // table or untranslated languages will show the raw key.
        return switch (key) {
            case "scanning" -> "Govee LANライトを検索中...";
            case "noDevicesFull" -> "ライトが見つかりません。LAN Control、同じWi-Fi、UDP 4001-4003を確認してください。";
            case "manualIpHint" -> "/setup ip 192.168.1.40 192.168.1.41 で手動追加できます";
            case "savedDevices" -> "%s 個のGoveeライトを保存しました: %s";
            case "testSentAuto" -> "テスト点滅を送信しました。ゲーム内でダメージを受けると自動で発動します。";
            case "noDevices" -> "ライトが見つかりません。";
            case "foundSaved" -> "検出して保存しました: %s";
            case "sendingTest" -> "テスト点滅を送信中...";
            case "noSaved" -> "保存済みライトがありません。先に /setup または /setup ip ... を使ってください。";
            case "testSentTo" -> "テスト点滅の送信先: %s";
            case "solidDone" -> "%s デバイス: %s";
            case "redDone" -> "ライトを赤に設定しました。";
            case "whiteDone" -> "ライトを白に設定しました。";
            case "powerDone" -> "%s: %s";
            case "on" -> "オン";
            case "off" -> "オフ";
            case "statusAsk" -> "ライトの状態を確認中...";
            case "statusOk" -> "%s 応答: %s, 明るさ %s";
            case "statusNoReply" -> "%s はdevStatusに応答しません。";
            case "invalidIps" -> "有効なIPがありません。例: /setup ip 192.168.68.141 192.168.68.142";
            case "savedIps" -> "IPアドレスを保存しました: %s";
            case "runTest" -> "/setup test で試してください。";
            case "rainbowNoDevices" -> "保存済みライトがありません。先に /setup scan を実行してください。";
            case "rainbowDone" -> "待機レインボー %s: %s";
            case "enabled" -> "有効";
            case "disabled" -> "無効";
            // The placeholder sits mid-sentence, but since a single %s consumes the one argument,
            // position within the template does not affect which value is used.
            case "languageSet" -> "言語を%sに設定しました。";
            case "languageUnknown" -> "不明な言語です。使用可能: %s";
            default -> english(key);
        };
    }

    private static String russian(String key) {
        // Falls back to English for help keys, like the other tables without them.
        return switch (key) {
            case "scanning" -> "Поиск ламп Govee LAN...";
            case "noDevicesFull" -> "Лампы не найдены. Проверь LAN Control, одну Wi-Fi сеть и UDP 4001-4003.";
            case "manualIpHint" -> "Можно добавить вручную: /setup ip 192.168.1.40 192.168.1.41";
            // Both placeholders come after the text here, yet because %s binds args in sequence
            // the count still fills the first and the device list the second.
            case "savedDevices" -> "Сохранено ламп Govee: %s: %s";
            case "testSentAuto" -> "Тестовая вспышка отправлена. Получи урон в игре для автозапуска.";
            case "noDevices" -> "Лампы не найдены.";
            case "foundSaved" -> "Найдено и сохранено: %s";
            case "sendingTest" -> "Отправляю тестовую вспышку...";
            case "noSaved" -> "Нет сохраненных ламп. Сначала /setup или /setup ip ...";
            case "testSentTo" -> "Тестовая вспышка отправлена: %s";
            case "solidDone" -> "%s Устройства: %s";
            case "redDone" -> "Лампы установлены на красный.";
            case "whiteDone" -> "Лампы установлены на белый.";
            case "powerDone" -> "%s: %s";
            case "on" -> "Вкл";
            case "off" -> "Выкл";
            case "statusAsk" -> "Запрашиваю статус ламп...";
            case "statusOk" -> "%s отвечает: %s, яркость %s";
            case "statusNoReply" -> "%s не отвечает на devStatus.";
            case "invalidIps" -> "Нет корректных IP. Пример: /setup ip 192.168.68.141 192.168.68.142";
            case "savedIps" -> "IP-адреса сохранены: %s";
            case "runTest" -> "Запусти /setup test для проверки.";
            case "rainbowNoDevices" -> "Нет сохраненных ламп. Сначала /setup scan.";
            case "rainbowDone" -> "Idle rainbow %s для: %s";
            case "enabled" -> "включен";
            case "disabled" -> "выключен";
            case "languageSet" -> "Язык установлен: %s.";
            case "languageUnknown" -> "Неизвестный язык. Используй: %s";
            default -> english(key);
        };
    }

    private static String chinese(String key) {
        // Same key coverage as the German, French, Japanese and Russian tables.
        return switch (key) {
            case "scanning" -> "正在扫描 Govee LAN 灯...";
            case "noDevicesFull" -> "未找到灯。请检查 LAN Control、同一 Wi-Fi 和 UDP 4001-4003。";
            case "manualIpHint" -> "也可以手动添加: /setup ip 192.168.1.40 192.168.1.41";
            case "savedDevices" -> "已保存 %s 个 Govee 灯: %s";
            case "testSentAuto" -> "测试闪烁已发送。在游戏中受伤会自动触发。";
            case "noDevices" -> "未找到灯。";
            case "foundSaved" -> "已找到并保存: %s";
            case "sendingTest" -> "正在发送测试闪烁...";
            case "noSaved" -> "没有保存的灯。先运行 /setup 或使用 /setup ip ...";
            case "testSentTo" -> "测试闪烁发送到: %s";
            case "solidDone" -> "%s 设备: %s";
            case "redDone" -> "灯已设为红色。";
            case "whiteDone" -> "灯已设为白色。";
            case "powerDone" -> "%s: %s";
            case "on" -> "开";
            case "off" -> "关";
            case "statusAsk" -> "正在查询灯状态...";
            case "statusOk" -> "%s 回复: %s, 亮度 %s";
            case "statusNoReply" -> "%s 没有回复 devStatus。";
            case "invalidIps" -> "没有有效 IP。例如: /setup ip 192.168.68.141 192.168.68.142";
            case "savedIps" -> "已保存 IP 地址: %s";
            case "runTest" -> "运行 /setup test 进行测试。";
            case "rainbowNoDevices" -> "没有保存的灯。先运行 /setup scan。";
            case "rainbowDone" -> "空闲彩虹 %s: %s";
            case "enabled" -> "已开启";
            case "disabled" -> "已关闭";
            case "languageSet" -> "语言已设为 %s。";
            case "languageUnknown" -> "未知语言。可用: %s";
            default -> english(key);
        };
    }

    private static String finnish(String key) {
        // Last table; like the others after Swedish it relies on the English default for the help
        // keys.
        return switch (key) {
            case "scanning" -> "Etsitään Govee LAN -valoja...";
            case "noDevicesFull" -> "Valoja ei löytynyt. Tarkista LAN Control, sama Wi-Fi ja UDP 4001-4003.";
            case "manualIpHint" -> "Voit lisätä ne käsin: /setup ip 192.168.1.40 192.168.1.41";
            case "savedDevices" -> "Tallennettu %s Govee-valoa: %s";
            case "testSentAuto" -> "Testivälähdys lähetetty. Ota vahinkoa pelissä käynnistääksesi automaattisesti.";
            case "noDevices" -> "Valoja ei löytynyt.";
            case "foundSaved" -> "Löydetty ja tallennettu: %s";
            case "sendingTest" -> "Lähetetään selkeä testivälähdys...";
            case "noSaved" -> "Ei tallennettuja valoja. Aja ensin /setup tai käytä /setup ip ...";
            case "testSentTo" -> "Testivälähdys lähetetty: %s";
            case "solidDone" -> "%s Laitteet: %s";
            case "redDone" -> "Valot asetettu punaisiksi.";
            case "whiteDone" -> "Valot asetettu valkoisiksi.";
            case "powerDone" -> "%s: %s";
            case "on" -> "Päällä";
            case "off" -> "Pois";
            case "statusAsk" -> "Kysytään valojen tilaa...";
            case "statusOk" -> "%s vastaa: %s, kirkkaus %s";
            case "statusNoReply" -> "%s ei vastaa devStatus-kyselyyn.";
            case "invalidIps" -> "Ei kelvollisia IP-osoitteita. Esim. /setup ip 192.168.68.141 192.168.68.142";
            case "savedIps" -> "IP-osoitteet tallennettu: %s";
            case "runTest" -> "Kokeile komennolla /setup test.";
            case "rainbowNoDevices" -> "Ei tallennettuja valoja. Aja ensin /setup scan.";
            case "rainbowDone" -> "Idle-sateenkaari %s: %s";
            case "enabled" -> "käytössä";
            case "disabled" -> "pois käytöstä";
            case "languageSet" -> "Kieleksi asetettu %s.";
            case "languageUnknown" -> "Tuntematon kieli. Käytä: %s";
            // A key missing from Finnish passes to the English table, which returns the key itself
            // if it is missing there too.
            default -> english(key);
        };
    }
}
