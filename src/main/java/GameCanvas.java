import com.hellomoto.fullscreen.FullCn;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCn
    implements Runnable, PlayerListener
{
    public static Entity activeEntity;
    public static Entity[] entities;
    public static Hero currentHero = null;
    public static int[] valueTable;
    public static byte[][] byteTables;
    public static int tileShift;
    public static short[][] shortTables;
    public static Random random = new Random();
    public static byte gameMode2 = 8;
    public static int gameMode3 = 0;
    public static GlyphSet glyphSets[];
    public static String[] labels;
    public static String[] extraStrings;
    public static String textBuffer;
    public static int auxValue;
    public static int deltaX;
    public static int deltaY;
    // Progress of the typewriter effect in drawScrollingText
    public static int typedWordEnd;
    public static int typedPos;
    public static int typedLineStart;
    public static Font font2;
    public static int introPhase;
    public static int[] palette;
    public static int[] paletteAlt;
    public static int frameCounter;

    /**
     * Word-wraps a text id into the box, and '#' forces a break without being drawn. Returns true
     * for id -1 or when the last line lies above y. Returns false while any line is inside or
     * below the box.
     */
    public static final boolean drawWrapped(Graphics gr, int textId, int scrollY, int x,
            int y, int width, int height, int line_space, int anchor, int font,
            int glyph_set, int text_width)
    {
    	// In modes 1 and 2 the wrap width is 20 px narrower, while the clip below is 240 px wide.
    	if(gameMode3 == 1)
    		width -= 20;
    	else if(gameMode3 == 2){
    		width -= 20;
    	} else {
    		width += 0;
    	}
        if(textId == -1)
            return true;
        String text;
        int idx = textId;
        // Either bit 0x8000 or 0x0400 selects extraStrings by the low 10 bits. For example, 0x8005
        // gives extraStrings[5] and 0x0005 gives labels[5].
        if((textId & 0x8400) != 0)
            text = extraStrings[textId & 0x3ff];
        else
            text = labels[idx];
        if(gameMode3 == 1 || gameMode3 == 2)
        gr.setClip(x, y - 1, 240, height);
        else
        	gr.setClip(x, y, width, height);
        int len = text.length();
        int firstInLine_idx = 0;
        int maxWidth = 0;
        int lastWordEnd = 0;
        int lineIdx = 0;
        int xShift = 0;
        int yShift = 0;
        int firstInPrev_idx = -1;
        int lastWordInPrev_idx = -1;
        if((anchor & 1) != 0)
            xShift = width >> 1;
        else
        if((anchor & 8) != 0)
            xShift = width;
        if((anchor & 2) != 0 || (anchor & 0x40) != 0)
            yShift = height >> 1;
        int curY = 0;
        int i = 0;
        do
        {
            if(i >= len)
                break;
            char c = text.charAt(i);
            boolean newLine = false;
            boolean oneWord = false;
            if(c == ' ')
                lastWordEnd = i;
            if(c == '#')
            {
                newLine = true;
                lastWordEnd = i;
            } else
            {
                maxWidth += measureChar(c, font, text_width);
            }
            // In modes 1 and 2 an overflow breaks at the current character instead of the last
            // space.
            if(maxWidth >= width)
            	if(gameMode3 == 1 || gameMode3 == 2){
            		newLine = true;
            		oneWord = true;
            		lastWordEnd = i;
            	}
            	else
            		newLine = true;
            // The last character ends the final line with lastWordEnd = len, so the tail is
            // included.
            if(!newLine && i == len - 1){
                newLine = true;
                lastWordEnd = i + 1;
            }
            if(newLine)
            {
                // If this line has no space yet, break at the current character so a long word
                // still ends the line.
                if(lastWordEnd < firstInLine_idx)
                    lastWordEnd = i;
                curY = y + scrollY + yShift + lineIdx * line_space;
                // When vertically centered, each further line moves the block up half a line.
                // Lines are therefore drawn one step late, at their final position. The current
                // line is drawn directly only if it is the last one or no centering applies.
                if(((anchor & 2) != 0 || (anchor & 0x40) != 0) && yShift != 0)
                {
                    curY -= line_space >> 1;
                    yShift -= line_space >> 1;
                }
                if(yShift != 0 && firstInPrev_idx != -1)
                {
                    int prevLineY = curY - line_space;
                    if(lastWordEnd < len)
                    if((anchor & 2) != 0 || (anchor & 0x40) != 0)
                        prevLineY -= line_space >> 1;
                    if(prevLineY >= y)
                    {
						drawTextStyled(gr, textId, firstInPrev_idx, lastWordInPrev_idx, x + xShift, prevLineY, anchor, font, glyph_set, text_width);
                    }
                }
                // Once a line starts below the box, no later line can be visible.
                if(curY > y + height)
                    return false;
                firstInPrev_idx = firstInLine_idx;
                lastWordInPrev_idx = lastWordEnd;
                if(curY + line_space >= y && (lastWordEnd >= len || yShift == 0))
                	drawTextStyled(gr, textId, firstInLine_idx, lastWordEnd, x + xShift, curY, anchor, font, glyph_set, text_width);
                // Japanese only
                if(oneWord){
                	// Here the character at the break starts the next line instead of being
                	// skipped.
                	firstInLine_idx = lastWordEnd;
                	i = lastWordEnd;
                }
                else{
                	firstInLine_idx = lastWordEnd + 1;
                	// Rewinding to the break makes the carried-over word get measured again on the
                	// next line. firstInLine_idx skips the space or '#'.
                	i = lastWordEnd;
                }
                maxWidth = 0;
                lineIdx++;
            }
            i++;
        } while(true);
        if(curY + line_space < y)
            return true;
        else
            return false;
    }
    
	/**
	 * Counts lines by the same '#', space and overflow rules, but uses width as passed. An empty
	 * text gives 1. With enough width, "ab#cd" gives 2: the '#' adds one, and the forced break at
	 * the last character nets zero.
	 */
	public static final int measureLines(int textId, int font, int width, int text_width) {
		int result = 0;
		if(textId == -1)
			return 0;
		String text;
		int idx = textId;
		if((textId & 0x8400) != 0)
			text = extraStrings[textId & 0x3ff];
		else
			text = labels[idx];
		int maxWidth = 0;
		int lastWordEnd = 0;
		int nextLineSpace = 1;
		int len = text.length();
		char c;
		for (int i = 0; i < len; i++) {
			c = text.charAt(i);
			boolean newLine = false;
			if(c == ' ')
			  lastWordEnd = i;
			if(c == '#')
			{
			    newLine = true;
			    lastWordEnd = i;
			} else
			{
			    maxWidth += measureChar(c, font, text_width);
			}
			if(maxWidth >= width)
			{
				newLine = true;
				if((gameMode3 == 1 || gameMode3 == 2) && c != '#'){
					lastWordEnd = i + 1;
				}
			}
			if(!newLine && i == len - 1){
			    newLine = true;
			    lastWordEnd = i + 1;
			    nextLineSpace--;
			}
			if(newLine){
				maxWidth = 0;
				nextLineSpace++;
				i = lastWordEnd;
			}
		}
		result = nextLineSpace;
		return result;
	}

// Draws the text with a typewriter effect that advances every revealDelay frames
public static final int drawScrollingText(Graphics gr, int textId, int scrollY, int x,
            int y, int width, int height, int line_space, int anchor, int font,
            int glyph_set, int revealDelay){
	// Returns 1 for id -1, when the next word would not fit in the box, or when the typed line is
	// above y. Returns 0 once the last line is reached, and -1 otherwise.
	if(textId == -1)
		return 1;
	int result = 0;
	String text;
	int idx = textId;
	if((textId & 0x8400) != 0)
		text = extraStrings[textId & 0x3ff];
	else
		text = labels[idx];
	int len = text.length();
	if(gameMode3 == 1 || gameMode3 == 2)
		gr.setClip(x, y - 3, 240, height);
	else
		gr.setClip(x, y, width, height);
	int firstInLine_idx = 0;
	int maxWidth = 0;
	int lastWordEnd = 0;
	int lineIdx = 0;
	int xShift = 0;
	int yShift = 0;
	int firstInPrev_idx = -1;
	int lastWordInPrev_idx = -1;
	if((anchor & 1) != 0)
	    xShift = width >> 1;
	else
	if((anchor & 8) != 0)
	    xShift = width;
	if((anchor & 2) != 0 || (anchor & 0x40) != 0)
	    yShift = height >> 1;
	int curY = 0;
	boolean revealing = false;
	int i = 0;
	// i runs up to len inclusive, so the end of the text acts as a final word end. '.' is used at
	// i == len so charAt stays in range.
	while(i <= len) {
	    char c = '.';
	    if(i < len)
	        c = text.charAt(i);
	    boolean newLine = false;
	    if(gameMode3 != 1 && gameMode3 != 2)
	    {
		    if(c == ' ' || i == len)
		    {
		        lastWordEnd = i;
		        if(i > typedWordEnd)
		        {
		            curY = y + yShift + lineIdx * line_space - scrollY;
		            if(curY + line_space > y + height)
		                return 1;
		            // Reveal progress lives in statics across calls and only advances when
		            // frameCounter is a multiple of revealDelay. A zero revealDelay throws
		            // ArithmeticException.
		            if(frameCounter % revealDelay == 0)
		            {
		                if(typedPos < typedLineStart)
		                    typedPos = typedLineStart;
		                else
		                    typedPos = typedWordEnd;
		                typedWordEnd = i;
		            }
		            revealing = true;
		        } else if(i > typedPos && typedPos < typedWordEnd)
		        {
		            revealing = true;
		        }
		    }
		    if(c == '#')
		    {
		        newLine = true;
		        lastWordEnd = i;
		    } else
		    {
		        maxWidth += measureChar(c, font, -1);
		    }
		    // While a word is being revealed the line does not break; the loop falls through and
		    // draws the partial line instead.
		    if(!revealing && (maxWidth >= width || i == len))
		        newLine = true;
	    } else
	    {
		    if(c == '#')
		    {
		        newLine = true;
		        lastWordEnd = i;
		    } else
		    {
		        maxWidth += measureChar(c, font, -1);
		    }
		    // Modes 1 and 2 count every character past width + 1 as a word end, so lines break
		    // between any characters and keep the current one.
		    if(c == ' ' || i == len || maxWidth > width + 1)
		    {
		        lastWordEnd = i + 1;
		        if(i > typedWordEnd)
		        {
		            curY = y + yShift + lineIdx * line_space - scrollY;
		            if(curY + line_space > y + height)
		                return 1;
		            if(frameCounter % revealDelay == 0)
		            {
		                if(typedPos < typedLineStart)
		                    typedPos = typedLineStart;
		                else
		                    typedPos = typedWordEnd;
		                typedWordEnd = i;
		            }
		            revealing = true;
		        } else if(i > typedPos && typedPos < typedWordEnd)
		        {
		            revealing = true;
		        }
		    }
		    if(!revealing && (maxWidth >= width + 1 || i == len))
		        newLine = true;
	    }
	    if(newLine)
	    {
	        revealing = false;
	        if(lastWordEnd < firstInLine_idx)
	            lastWordEnd = i;
	        curY = y + yShift + lineIdx * line_space - scrollY;
	        if(yShift != 0)
	        {
	            curY -= line_space >> 1;
	            yShift -= line_space >> 1;
	        }
	        if(yShift != 0 && firstInPrev_idx != -1)
	        {
	            int prevLineY = curY - line_space;
	            if(lastWordEnd < len)
	                prevLineY -= line_space >> 1;
	            if(prevLineY >= y)
	                result = drawTextStyled(gr, textId, firstInPrev_idx, lastWordInPrev_idx, x + xShift, prevLineY, anchor, font, glyph_set, -1);
	        }
	        if(curY > y + height)
	            return -1;
	        firstInPrev_idx = firstInLine_idx;
	        lastWordInPrev_idx = lastWordEnd;
	        if(curY + line_space >= y && (lastWordEnd >= len || yShift == 0))
	            result = drawTextStyled(gr, textId, firstInLine_idx, lastWordEnd, x + xShift, curY, anchor, font, glyph_set, -1);
	        if(gameMode3 != 1 && gameMode3 != 2)
	            firstInLine_idx = lastWordEnd + 1;
	        else
	            firstInLine_idx = lastWordEnd;
	        // typedLineStart follows each line reached. Once it reaches len, the whole text is
	        // shown.
	        typedLineStart = firstInLine_idx;
	        i = lastWordEnd;
	        maxWidth = 0;
	        lineIdx++;
	    }
	    if(!revealing || newLine)
	    {
	        i++;
	        continue;
	    }
	    // A reveal target left over from an earlier line is pulled up to the current position.
	    if(typedWordEnd < firstInLine_idx)
	        typedWordEnd = i;
	    curY = y + yShift + lineIdx * line_space - scrollY;
	    if(yShift != 0)
	        curY -= line_space >> 1;
	    if(gameMode3 != 1 && gameMode3 != 2)
	    {
	        // The default modes reveal two characters per call. Modes 1 and 2 reveal one, then
	        // block the calling thread for 100 ms.
	        typedPos += 2;
	        result = drawTextStyled(gr, textId, typedLineStart, typedPos, x + xShift, curY, anchor, font, glyph_set, -1);
	    } else
	    {
	        typedPos++;
	        result = drawTextStyled(gr, textId, typedLineStart, typedPos, x + xShift, curY, anchor, font, glyph_set, -1);
	        try
	        {
	            Thread.sleep(100L);
	        } catch(Exception ex)
	        {
	            System.out.println("fuck japanese");
	        }
	    }
	    // Only the line being typed is drawn this call; lines after it are skipped.
	    break;
	}
	// Cursor block after the last drawn character
	if(typedLineStart < len)
	{
	    gr.setColor(0xffffff);
	    // While text remains, a solid block sits at result, the x after the last drawn character.
	    gr.fillRect(result, curY, 6, 11);
	    if(curY + line_space < y)
	        return 1;
	    return -1;
	}
	if(frameCounter % 10 < 6)
	{
	    gr.setColor(0xffffff);
	    // The cursor blinks on for 6 of every 10 frames. Past x 234, a 6 px block would cross the
	    // 240 px edge, so it moves to the next line's start.
	    if(result > 234)
	        gr.fillRect(x, curY + line_space, 6, 11);
	    else
	        gr.fillRect(result, curY, 6, 11);
	}
	return 0;
}    

    /**
     * Returns the pixel width including spacing. Spaces are 4 px, or 5 px in modes 1 and 2, where
     * characters above 0x7F use font2. Font bit 0x10 selects glyphSets[1], and adding bit 1 makes
     * the spacing 2 px instead of 1.
     */
    private static int measureChar(int rawChar, int font, int text_width)
    {
        char ch = (char)rawChar;
        GlyphSet set = null;
        int adj = 1;
        if((font & 0x10) != 0)
        {
            set = glyphSets[1];
            if((font & 1) != 0)
                adj = 2;
        } else
        {
            set = glyphSets[0];
        }
        if(gameMode3 == 1 || gameMode3 == 2){
            if(rawChar == 32)
                return 5;
            else
            if(ch > '\177')
                return font2.charWidth(ch);
            else
                return set.charWidth(glyphIndex(rawChar, font), text_width) + adj;
        }
        else{
            if(rawChar == 32)
                return 4;
            else
        	    return set.charWidth(glyphIndex(rawChar, font), text_width) + adj;
        }
    }
    
    private static int glyphIndex(int raw, int font)
    {
        if(raw == 94)
            return 141;
        if(raw == 96)
            return 139;
        if(raw == 36)
            return 140;
        if(raw == 43 && (font & 1) != 0)
            return 163;
        // Printable ASCII 33-126 maps near raw - 33. Space and anything unlisted return -1, which
        // drawTextStyled advances past as a 4 px gap.
        if(raw < 127 && raw >= 33)
        {
            if(raw <= 57 && raw >= 48)
            {
                // Digits can use a separate range. With font bits 1 and 0x20, '0' becomes 152 if
                // both low bits are set and 142 otherwise. With bit 0x10 instead, the case below
                // also gives 48 - 33 + 127 = 142.
                if((font & 1) != 0 && (font & 0x20) != 0)
                    if((font & 3) == 3)
                        return (raw + 152) - 48;
                    else
                        return (raw + 142) - 48;
            }
            if(raw == 46)
            {
                if((font & 3) == 3)
                    return 162;
            }
            if((font & 1) != 0)
            {
                if(raw <= 57 && raw >= 48 && (font & 0x10) != 0)
                    return raw - 33 + 127;
                else
                    return raw - 33;
            }
            // Without font bit 1, A-Z land on the same indices as a-z: 'A' gives 65 - 33 + 32 =
            // 64, the same as 'a' at 97 - 33.
            if(raw <= 90 && raw >= 65)
                return raw - 33 + 32;
            else
                return raw - 33;
        }
        // Accented Latin characters follow the ASCII glyphs
        int j = "\u00a1\u00bf\u00df\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc".indexOf(raw);
        if(j >= 0)
        {
        	// The list continues after the last ASCII glyph, so its first entry maps to 126 - 33 +
        	// 1 = 94. With font bit 1, every entry except the first three moves up by 21.
        	int idx = j + 126 - 33 + 1;
            if((font & 1) != 0 && j > 2)
                idx += 21;
            return idx;
        }
        return -1;
    }

	public static final String lookupString(int textId)
	{
	    String text;
	    if((textId & 0x8400) != 0)
	        text = extraStrings[textId & 0x3ff];
	    else
	        text = labels[textId];
	    return text;
	}

    public static final void appendInt(int n)
    {
		textBuffer = (new StringBuffer()).append(textBuffer).append(n).toString();
    }

    public static final void appendString(int i)
    {
        String text;
        if((i & 0x8400) != 0)
            text = extraStrings[i & 0x3ff];
        else
            text = labels[i];
		textBuffer = (new StringBuffer()).append(textBuffer).append(text).toString();
    }

    public static final int drawTextAt(Graphics g, int textId, int x, int y, int anchorXY,
            int font, int glyph_set)
    {
        return drawTextStyled(g, textId, 0, 400, x, y, anchorXY, font, glyph_set, -1);
    }

    public static final int drawTextStyled(Graphics g, int textId, int startIdx, int endIdx,
            int x, int y, int anchorXY, int style, int color, int scale)
    {
        if(textId == -1)
            return x;
        String text;
        // Id -2 draws textBuffer, which appendInt and appendString build up.
        if(textId == -2)
        {
            text = textBuffer;
        } else
        {
            if((textId & 0x8400) != 0)
                text = extraStrings[textId & 0x3ff];
            else
                text = labels[textId];
        }
        if(text == null)
            return x;
        int len = text.length();
        GlyphSet set = null;
        int adj = 1;
        if((style & 0x10) != 0)
        {
            set = glyphSets[1];
            if((style & 1) != 0)
                adj = 2;
        } else
        {
            set = glyphSets[0];
        }
        int _x = x;
        if((style & 0x10) == 0 && (style & 1) == 0)
            y -= 2;
        // Width is measured over the same startIdx..endIdx range that is drawn, so anchoring
        // applies to the substring.
        if((anchorXY & (1 | 8)) != 0)
        {
            int _w = 0;
            for(int i = startIdx; i < Math.min(endIdx, len); i++)
            {
                char c = text.charAt(i);
                int width = measureChar(c, style, scale);
                _w += width;
            }

            if((anchorXY & 1) != 0)
                _w = _w + 1 >> 1;
            _x -= _w;
        }
        set.setPalette(color);
        for(int i = startIdx; i < Math.min(endIdx, len); i++)
        {
			int glyph_id = glyphIndex(text.charAt(i), style);
			int baseGlyph = glyph_id;
	    	char c = text.charAt(i);

			// Digit glyphs switch to the scale palette and its own glyph range
			if (scale > -1) {
				// With font bit 1, '0'-'9' map to 15-24 (48 - 33 = 15). Adding 137 moves them to
				// 152-161, the alternate digit range, drawn with the scale palette.
				if (glyph_id <= 24 && glyph_id >= 15) {
					set.setPalette(scale);
					glyph_id += 137;
				}else
					set.setPalette(color);	
			}

		    // Characters above 0x7F bypass the glyph sets and are drawn with the current Graphics
		    // font. Spacing follows font2's widths.
		    if(c > '\177') {
                if(color == 0){
                       	if((gameMode2 == 30) || (gameMode2 == 25) || (gameMode2 == 28) || (gameMode2 == 29))
                       	g.setColor(0xffffff);
                       	else
                        g.setColor(0x2288bb);
                }else if(color == 3)
                    g.setColor(0xff0000);
                else{
					if(gameMode2 == 30)
						g.setColor(0xffff00);
					else
						g.setColor(0xffffff);
				}
				if(c == 29256 || c == 26412)
				g.drawChar(c, _x, y+2, 0);
		    	else
				g.drawChar(c, _x, y, 0);
		    	_x += font2.charWidth(c);
            } else
            if(glyph_id >= 0 && glyph_id < set.glyphCount)
            {
                if((gameMode3 == 1 || gameMode3 == 2) && 
                       gameMode2 != 15 && gameMode2 != 21 &&
                	   gameMode2 != 25 && gameMode2 != 0 &&
             	   	   gameMode2 != 28 && gameMode2 != 29
                		){
                	if(c >= '0' && c <= '9' || c == '-'){
							set.drawGlyph(g, glyph_id, _x, y-4, 0);
					}else{	
                set.drawGlyph(g, glyph_id, _x, y, 0);
                	}
                } else{		
							set.drawGlyph(g, glyph_id, _x, y, 0);
				}
                // The advance uses the unshifted glyph, so switched digits keep the width that
                // measureChar reported for them.
                _x += set.charWidth(baseGlyph, scale) + adj;
            } else
            {
                _x += 4;
            }
        }

        // The result is the x just past the text plus one spacing step.
        _x += adj;
        return _x;
    }

    public static final void fillScreen(Graphics g, int color, boolean clip)
    {
        g.setColor(color);
        if(clip)
        {
            g.setClip(LayoutConstants.clipX, LayoutConstants.clipY, LayoutConstants.clipWidth, LayoutConstants.clipHeight);
            g.fillRect(LayoutConstants.clipX, LayoutConstants.clipY, LayoutConstants.clipWidth, LayoutConstants.clipHeight);
        } else
        {
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
        }
    }

    public static final void drawDoubleBar(Graphics g, int x, int y, int length, int length2, int color, int color2)
    {
        g.setClip(LayoutConstants.clipX, LayoutConstants.clipY, LayoutConstants.clipWidth, LayoutConstants.clipHeight);
        // The color2 bar at full length goes first, and the color bar at length2 covers its start.
        g.setColor(color2);
        g.fillRect(x, y, length, 2);
        g.setColor(color);
        g.fillRect(x, y, length2, 2);
    }

    public static final void drawBarWithFrame(Graphics g, int x, int y, int length, int length2, int color)
    {
        g.setClip(LayoutConstants.clipX, LayoutConstants.clipY, LayoutConstants.clipWidth, LayoutConstants.clipHeight);
        g.setColor(color);
        g.fillRect(x, y, length2, 4);
        g.setColor(0xff888888);
        // drawRect spans one pixel more than its size, so the frame covers length + 1 by 5 pixels
        // around the 4 px fill.
        g.drawRect(x, y, length, 4);
    }

    private static void fillPaletteAlt()
    {
        // 8 bands of 20 rows, each row holding a left and a right inset: 8 * 20 * 2 = 320. Each
        // inset is random 0-49, plus 20 per band, plus (i - 10)^2, so row 0 sits 100 px further in
        // than row 10.
        paletteAlt = new int[320];
        int idx = 0;
        for(int j = 0; j < 8; j++)
            for(int i = 0; i < 20; i++)
            {
                int alt_j = i - 10;
                if(alt_j < 0)
                    alt_j = -alt_j;
                alt_j *= alt_j;
                paletteAlt[idx++] = Math.abs(random.nextInt() % 50) + j * 20 + alt_j;
                paletteAlt[idx++] = Math.abs(random.nextInt() % 50) + j * 20 + alt_j;
            }

    }

    /**
     * Draws the first j bands on rows 150-169, each over the previous one, and alt_j * 10 widens
     * every row on both sides. j must not exceed 8, and palette needs j colors. Rows whose insets
     * cross are skipped.
     */
    private static void drawPaletteBands(Graphics g, int j, int alt_j)
    {
        int idx = 0;
        for(int k = 0; k < j; k++)
        {
            g.setColor(palette[k]);
            for(int i = 0; i < 20; i++)
            {
                int x = paletteAlt[idx++] - alt_j * 10;
                int x1 = (240 - paletteAlt[idx++]) + alt_j * 10;
                if(x1 >= x)
                    g.drawLine(x, 150 + i, x1, 150 + i);
            }

        }

    }

    private static boolean paintIntro(Graphics g)
    {
        if(introPhase == 2)
        {
            fillScreen(g, 0, false);
            fillPaletteAlt();
        }
        if(introPhase >= 3 && introPhase <= 11)
            fillScreen(g, 0, false);
        // Phases 3-6 show 2, 4, 6 and 8 bands while the spread shrinks from 14 to 2, i.e. 140 to
        // 20 px. Phases 7-10 repeat those counts with the spread growing from 2 to 8.
        if(introPhase >= 3 && introPhase <= 6)
        {
            int j1 = (introPhase - 2) << 1;
            drawPaletteBands(g, j1, 2 * (9 - j1));
        }
        if(introPhase >= 7 && introPhase <= 10)
        {
            int k = (introPhase - 6) << 1;
            drawPaletteBands(g, k, k);
        }
        // Past phase 11 the inset table is dropped and false is returned.
        if(introPhase > 11)
        {
            paletteAlt = null;
            fillScreen(g, 0, false);
            return false;
        } else
        {
            return true;
        }
    }

    // Steps along the segment in 12-bit fixed point until a tile value exceeds hitParam
    public static final boolean sweepLine(int x1, int y1, int x2, int y2, int hitParam, int hitType, int outHit[])
    {
        deltaX = x2 - x1;
        deltaY = y2 - y1;
        // Two samples per tile along the longer axis, plus one so the last step lands on the end
        // point. With tileShift 4, deltaX 40 and deltaY -10: 40 >> 4 = 2, count = 5, and adv_x =
        // (40 << 12) / 5 = 32768, which is 8 px per step.
        int count = Math.max(Math.abs(deltaX) >> tileShift, Math.abs(deltaY) >> tileShift) << 1;
        count++;
        // Coordinates and deltas are shifted left by 12, so they must stay within ±524287 to avoid
        // int overflow.
        int adj_x = x1 << 12;
        int adj_y = y1 << 12;
        outHit[0] = adj_x;
        outHit[1] = adj_y;
        int adv_x = (deltaX << 12) / count;
        int adv_y = (deltaY << 12) / count;
        // The probe runs one step ahead of outHit, so on a hit outHit holds the last sample before
        // the blocking one, returned in whole pixels.
        adj_x += adv_x;
        adj_y += adv_y;
        for(int i = 0; i < count - 1; i++)
        {
            adj_x += adv_x;
            adj_y += adv_y;
            outHit[0] += adv_x;
            outHit[1] += adv_y;
            if(tileValueAt(adj_x >> 12, adj_y >> 12, true, hitType) > hitParam)
            {
                outHit[0] >>= 12;
                outHit[1] >>= 12;
                return true;
            }
        }

        // With no hit the exact end point is reported, so rounding in adv_x and adv_y never shows
        // up in the result.
        outHit[0] = x2;
        outHit[1] = y2;
        return false;
    }

    /**
     * rect is {left, top, right, bottom}, and every edge is inclusive.
     */
    public static final boolean containsPoint(short rect[], int x, int y)
    {
        if(x < rect[0])
            return false;
        if(x > rect[2])
            return false;
        if(y < rect[1])
            return false;
        return y <= rect[3];
    }

    /**
     * Edges are inclusive, so rectangles that only touch still count as overlapping.
     */
    public static final boolean rectsOverlap(short rect1[], short rect2[])
    {
        if(rect1[2] < rect2[0])
            return false;
        if(rect1[0] > rect2[2])
            return false;
        if(rect1[3] < rect2[1])
            return false;
        return rect1[1] <= rect2[3];
    }

}
