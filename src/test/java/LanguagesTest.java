import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.FileInputStream;

import org.junit.Test;

// The language list: five languages, each with its own file of 209 words.
public class LanguagesTest {

	// word i of a language file, read apart from the game's own reader
	private static String fileWord(String locale, int index) throws Exception {
		DataInputStream in = new DataInputStream(new FileInputStream(
				"src/main/resources/language." + locale));
		// The file starts with an int header, then one 4-byte entry per word.
		in.readInt();
		in.skipBytes(index * 4);
		int distance = in.readInt();
		// Entry i counts from just past itself, and two more bytes come before the word's UTF
		// length. For word 0 the entry sits at bytes 4–7, so the word is read at 8 + distance + 2.
		in.skipBytes(distance + 2);
		String word = in.readUTF();
		in.close();
		return word;
	}

	@Test
	public void eachLanguageReadsItsOwnFileAndBackingOutCloses() throws Exception {
		GameRunner.start();
		GameRunner.waitScreen(40);
		String[] locales = (String[]) GameRunner.get("localeCodes");
		assertEquals(5, GameRunner.getInt("pageIndex"));
		for (int language = 0; language < 5; language++) {
			assertEquals(language, GameRunner.getInt("languageIndex"));
			// Loads the highlighted language's words, so readWord below reads from that file.
			GameRunner.call("loadBabble", "language", language);
			// Checks every 13th word: 0, 13, …, 208, which is the last of the 209.
			for (int word = 0; word < 209; word += 13)
				assertEquals(fileWord(locales[language], word),
						GameRunner.word(word));
			GameRunner.press(GameRunner.DOWN);
		}
		// down from the last language wraps to the first
		assertEquals(0, GameRunner.getInt("languageIndex"));
		GameRunner.press(GameRunner.SOFT_RIGHT);
		// SOFT_RIGHT on the language list closes the game, going to the closing splash (20).
		GameRunner.waitScreen(20);
	}
}
