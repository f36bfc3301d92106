package unnamed;

import java.util.NoSuchElementException;

/**
 * Text scanner for MIDP strings like C strtok
 */
public final class CommaTokenizer
{
	private String text = "";
	private int nextComma;
	private int position = 0;

	/**
	 * Create a CommaTokenizer
	 */
	public CommaTokenizer(String text)
	{
		this.text = text;
		position = 0;
		// A null text throws NullPointerException here.
		nextComma = text.indexOf(",", position);
	}

	/**
	 * True if there are more tokens in a comma seperated list
	 */
	private boolean hasMoreTokens()
	{
		boolean hasMore = false;
		// Only text followed by a comma counts as a token. For "a,b,c" the trailing c is never
		// returned.
		if ((nextComma != -1) && (position <= nextComma))
		{
			hasMore = true;
		}
		return(hasMore);
	}

	/**
	 * Returns the next token that is followed by a comma
	 */
	public final String nextToken() throws NoSuchElementException
	{
		if (hasMoreTokens() == false)
		{
			throw new NoSuchElementException();
		}
		String line = text.substring(position, nextComma);
		position = nextComma + 1;
		nextComma = text.indexOf(",",position);
		return(line);
	}
}
