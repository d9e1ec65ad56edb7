package io.toro.coder.ui.contentassist;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the info of content proposals (Markdown, possibly with Javadoc tags) into HTML, and estimates its height.
 */
public final class InfoUtil
{
	/**
	 * Assumptions of the estimate: about 60 characters per 18 px line, plus a 20 px margin, capped
	 * at 400 px.
	 */
	private static final int CHARS_PER_LINE = 60;
	private static final int LINE_HEIGHT = 18;
	private static final int MARGIN = 20;
	private static final int MAX_HEIGHT = 400;

	/**
	 * The content ends at the first "}", so a tag with nested braces is cut there.
	 */
	private static final Pattern INLINE_TAG = Pattern.compile("\\{@(code|literal|link|linkplain|value)\\s*([^}]*)\\}"); //$NON-NLS-1$
	private static final Pattern BLOCK_TAG = Pattern.compile("^\\s*@(\\w+)\\s*(.*)$"); //$NON-NLS-1$
	private static final Pattern NAMED_BLOCK_TAGS = Pattern.compile("param|throws|exception"); //$NON-NLS-1$
	private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*?)\\s*#*\\s*$"); //$NON-NLS-1$
	private static final Pattern BULLET = Pattern.compile("^\\s*[-*+]\\s+(.*)$"); //$NON-NLS-1$
	private static final Pattern NUMBERED = Pattern.compile("^\\s*\\d+[.)]\\s+(.*)$"); //$NON-NLS-1$
	private static final Pattern BOLD = Pattern.compile("\\*\\*(.+?)\\*\\*|__(.+?)__"); //$NON-NLS-1$
	private static final Pattern ITALIC = Pattern.compile("\\*(?![\\s*])(.+?)\\*|(?<![\\w])_(?![\\s_])(.+?)_(?![\\w])"); //$NON-NLS-1$
	private static final Pattern LINK = Pattern.compile("\\[([^\\]]+)\\]\\(([^)\\s]+)\\)"); //$NON-NLS-1$
	private static final Pattern HTML_BLOCK = Pattern.compile("^</?(address|article|aside|blockquote|div|dl|dt|dd|" //$NON-NLS-1$
		+ "fieldset|figure|footer|form|h[1-6]|header|hr|li|main|nav|ol|p|pre|section|table|thead|tbody|tr|td|th|ul)" //$NON-NLS-1$
		+ "(\\s|/?>|$).*", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	private InfoUtil()
	{
	}

	/**
	 * @return about the height in pixels that text takes, rendered 400 pixels wide
	 */
	public static int estimateHeight(String text)
	{
		if (text == null || text.isEmpty())
		{
			return MARGIN;
		}
		int lines = 0;
		// The -1 limit keeps trailing empty lines, each counting as one line.
		for (String line : text.split("\r?\n", -1)) //$NON-NLS-1$
		{
			// Rounds up: 130 characters give (130 + 59) / 60 = 3 lines, and an empty line still
			// gives 1.
			lines += Math.max(1, (line.length() + CHARS_PER_LINE - 1) / CHARS_PER_LINE);
		}
		// For example 5 lines give 5 * 18 + 20 = 110 px, never more than 400.
		return Math.min(MAX_HEIGHT, lines * LINE_HEIGHT + MARGIN);
	}

	/**
	 * Rewrites the Javadoc of text as Markdown and HTML: inline tags such as <code>{@code x}</code> become code, block
	 * tags such as {@code @param} become paragraphs with a bold title. The comment delimiters of a raw comment are
	 * dropped.
	 */
	public static String javadocToHtml(String text)
	{
		if (text == null)
		{
			return ""; //$NON-NLS-1$
		}
		String javadoc = text.strip();
		if (javadoc.startsWith("/**")) //$NON-NLS-1$
		{
			javadoc = javadoc.substring(3, javadoc.endsWith("*/") ? javadoc.length() - 2 : javadoc.length()) //$NON-NLS-1$
				.replaceAll("(?m)^\\s*\\* ?", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Matcher inline = INLINE_TAG.matcher(javadoc);
		StringBuilder html = new StringBuilder();
		// Inline tags are replaced first, so the block tag pass below sees their HTML.
		while (inline.find())
		{
			String tag = inline.group(1);
			String content = inline.group(2).strip();
			String replacement;
			if (tag.equals("literal")) //$NON-NLS-1$
			{
				replacement = escape(content);
			}
			else if (tag.startsWith("link")) //$NON-NLS-1$
			{
				// {@link Target label}: the label if any, else the target
				int space = content.indexOf(' ');
				// {@link Foo#bar} shows "Foo.bar", and {@link Foo#bar the bar} shows "the bar".
				String shown = space > 0 ? content.substring(space + 1).strip() : content.replace('#', '.');
				replacement = tag.equals("link") ? "<code>" + escape(shown) + "</code>" : escape(shown); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
			{
				replacement = "<code>" + escape(content) + "</code>"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			// quoteReplacement makes "$" and "\" in the replacement literal.
			inline.appendReplacement(html, Matcher.quoteReplacement(replacement));
		}
		inline.appendTail(html);

		StringBuilder result = new StringBuilder();
		for (String line : html.toString().split("\r?\n", -1)) //$NON-NLS-1$
		{
			Matcher block = BLOCK_TAG.matcher(line);
			if (block.matches())
			{
				String tag = block.group(1);
				String rest = block.group(2);
				String title = Character.toUpperCase(tag.charAt(0)) + tag.substring(1);
				if (tag.equals("return")) //$NON-NLS-1$
				{
					title = "Returns"; //$NON-NLS-1$
				}
				else if (NAMED_BLOCK_TAGS.matcher(tag).matches())
				{
					title = tag.equals("param") ? "Parameter" : "Throws"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					// "@param name the text" becomes "__Parameter:__ `name` the text", so the name
					// is a code span for markdownToHtml.
					String[] nameAndText = rest.split("\\s+", 2); //$NON-NLS-1$
					rest = "`" + nameAndText[0] + "`" + (nameAndText.length > 1 ? " " + nameAndText[1] : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
				// The leading newline leaves a blank line, so markdownToHtml starts a new
				// paragraph, and __title:__ becomes bold.
				result.append("\n__").append(title).append(":__ ").append(rest).append('\n'); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
			{
				result.append(line).append('\n');
			}
		}
		return result.toString().strip();
	}

	/**
	 * Renders Markdown as an HTML fragment: paragraphs, headings, bulleted and numbered lists, fenced code blocks,
	 * code spans, bold, italic and links. HTML in the text is kept as it is.
	 */
	public static String markdownToHtml(String markdown)
	{
		if (markdown == null)
		{
			return ""; //$NON-NLS-1$
		}
		StringBuilder html = new StringBuilder();
		StringBuilder paragraph = new StringBuilder();
		// The tag of the open list, ul or ol, null if none is open
		String list = null;
		boolean code = false;
		// In a block of HTML, kept as it is up to a blank line outside <pre>
		boolean inHtml = false;
		boolean pre = false;
		for (String line : markdown.split("\r?\n", -1)) //$NON-NLS-1$
		{
			String stripped = line.strip();
			if (!inHtml && !code && HTML_BLOCK.matcher(stripped).matches())
			{
				flushParagraph(html, paragraph);
				if (list != null)
				{
					html.append("</").append(list).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
					list = null;
				}
				inHtml = true;
			}
			if (inHtml)
			{
				String lower = stripped.toLowerCase();
				if (lower.contains("<pre")) //$NON-NLS-1$
				{
					// Stays in pre only if the last "<pre" on the line is not closed on the same
					// line.
					pre = !lower.substring(lower.lastIndexOf("<pre")).contains("</pre>"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				else if (pre && lower.contains("</pre>")) //$NON-NLS-1$
				{
					pre = false;
				}
				// An HTML block ends at the first blank line outside pre, and that blank line is
				// copied too.
				inHtml = pre || !line.isBlank();
				html.append(line).append('\n');
				continue;
			}
			if (code)
			{
				if (stripped.startsWith("```")) //$NON-NLS-1$
				{
					html.append("</code></pre>\n"); //$NON-NLS-1$
					code = false;
				}
				else
				{
					html.append(escape(line)).append('\n');
				}
				continue;
			}
			Matcher heading = HEADING.matcher(line);
			Matcher bullet = BULLET.matcher(line);
			Matcher numbered = NUMBERED.matcher(line);
			String itemList = bullet.matches() ? "ul" : numbered.matches() ? "ol" : null; //$NON-NLS-1$ //$NON-NLS-2$
			// While a list is open, the last thing appended is always "</li>\n", because any other
			// line closes the list first. So an indented non-item line is inserted just before
			// that end tag.
			if (list != null && itemList == null && !line.isBlank() && Character.isWhitespace(line.charAt(0)))
			{
				// A continuation of the last item
				html.insert(html.length() - "</li>\n".length(), ' ' + inline(stripped)); //$NON-NLS-1$
				continue;
			}
			boolean paragraphLine = !line.isBlank() && !stripped.startsWith("```") && !heading.matches() //$NON-NLS-1$
				&& itemList == null;
			if (!paragraphLine)
			{
				flushParagraph(html, paragraph);
			}
			// Any line that is not an item of the same list kind, blank lines included, closes the
			// list.
			if (list != null && !list.equals(itemList))
			{
				html.append("</").append(list).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
				list = null;
			}
			if (paragraphLine)
			{
				// Consecutive lines are joined with newlines into one <p>.
				paragraph.append(paragraph.length() > 0 ? "\n" : "").append(stripped); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else if (stripped.startsWith("```")) //$NON-NLS-1$
			{
				html.append("<pre><code>"); //$NON-NLS-1$
				code = true;
			}
			else if (heading.matches())
			{
				int level = heading.group(1).length();
				html.append("<h").append(level).append('>').append(inline(heading.group(2))).append("</h") //$NON-NLS-1$ //$NON-NLS-2$
					.append(level).append(">\n"); //$NON-NLS-1$
			}
			else if (itemList != null)
			{
				if (list == null)
				{
					list = itemList;
					html.append('<').append(list).append(">\n"); //$NON-NLS-1$
				}
				String item = bullet.matches() ? bullet.group(1) : numbered.group(1);
				html.append("<li>").append(inline(item)).append("</li>\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		flushParagraph(html, paragraph);
		if (list != null)
		{
			html.append("</").append(list).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// An unclosed fence is closed at the end.
		if (code)
		{
			html.append("</code></pre>\n"); //$NON-NLS-1$
		}
		return html.toString();
	}

	private static void flushParagraph(StringBuilder html, StringBuilder paragraph)
	{
		if (paragraph.length() > 0)
		{
			html.append("<p>").append(inline(paragraph.toString())).append("</p>\n"); //$NON-NLS-1$ //$NON-NLS-2$
			paragraph.setLength(0);
		}
	}

	// Code spans, then bold, italic and links outside them
	private static String inline(String text)
	{
		StringBuilder html = new StringBuilder();
		String[] parts = text.split("`", -1); //$NON-NLS-1$
		for (int i = 0; i < parts.length; i++)
		{
			// Odd parts lie between backticks, except a last odd part, which has no closing
			// backtick. "a `b` c `d" gives code "b" and a literal "`d".
			boolean inCode = i % 2 == 1 && i < parts.length - 1;
			if (inCode)
			{
				html.append("<code>").append(escape(parts[i])).append("</code>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
			{
				if (i % 2 == 1)
				{
					// An unmatched backtick
					html.append('`');
				}
				// Bold runs before italic, so "**" is not read as two italic markers. Only code
				// spans are escaped, so other HTML passes through.
				String part = BOLD.matcher(parts[i]).replaceAll(match -> Matcher.quoteReplacement(
					"<b>" + (match.group(1) != null ? match.group(1) : match.group(2)) + "</b>")); //$NON-NLS-1$ //$NON-NLS-2$
				part = ITALIC.matcher(part).replaceAll(match -> Matcher.quoteReplacement(
					"<i>" + (match.group(1) != null ? match.group(1) : match.group(2)) + "</i>")); //$NON-NLS-1$ //$NON-NLS-2$
				part = LINK.matcher(part).replaceAll("<a href=\"$2\">$1</a>"); //$NON-NLS-1$
				html.append(part);
			}
		}
		return html.toString();
	}

	private static String escape(String text)
	{
		// "&" is replaced first, so the entities made by the later replaces are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
}
