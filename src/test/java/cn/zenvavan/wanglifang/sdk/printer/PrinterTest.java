package cn.zenvavan.wanglifang.sdk.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class PrinterTest {
	
	private static final Charset GBK = Charset.forName("GBK");
	
	/** 字节拼接：int为单个字节，String按GBK编码 */
	private static byte[] bytes(Object... parts){
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(Object o:parts){
			if(o instanceof String){
				byte[] bs = ((String)o).getBytes(GBK);
				out.write(bs, 0, bs.length);
			}
			else{
				// Only the low 8 bits of an int are written, so each int part must be 0 to 255;
				// any part that is neither String nor Integer throws ClassCastException.
				out.write((Integer)o);
			}
		}
		return out.toByteArray();
	}
	
	private static String repeat(String s, int n){
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<n;i++){
			sb.append(s);
		}
		return sb.toString();
	}
	
	private static int indexOf(byte[] hay, byte[] needle){
		for(int i=0;i + needle.length <= hay.length;i++){
			if(Arrays.equals(Arrays.copyOfRange(hay, i, i + needle.length), needle)){
				return i;
			}
		}
		return -1;
	}
	
	@Test
	public void examplePrintsReceiptAsOneBase64Line(){
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// System.out is restored in finally so a failing main cannot leave later tests writing
		// into this buffer.
		System.setOut(new PrintStream(out));
		try {
			TestPrinter.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String[] lines = out.toString().trim().split("\n");
		assertEquals(1, lines.length);
		byte[] bs = Base64.getDecoder().decode(lines[0].trim());
		// The expected bytes show the font byte encoding: (2,1) gives 0x10, (2,2) gives 0x11 and
		// (2,3) gives 0x12.
		int font = indexOf(bs, bytes(0x1d, 0x21, 0x11));
		assertTrue(font >= 0);
		assertTrue(indexOf(bs, bytes("示例便利店")) > font);
		assertTrue(indexOf(bs, bytes(0x1d, 0x6b, 0x20, 0x20, 0x20, "http://www.demo-shop.example/", 0x00)) > 0);
	}
	
	@Test
	public void printWritesGbkAndPrintlnAddsLineFeed(){
		Printer p = new Printer();
		p.print("中a");
		p.println("b");
		assertArrayEquals(bytes(0xd6, 0xd0, "ab\n"), p.toByteArray());
	}
	
	@Test
	public void setFontWritesGsExclamationOnlyOnChange(){
		Printer p = new Printer();
		p.setFont(2, 3);
		p.setFont(2, 3);
		p.setFont(9, 0);
		assertArrayEquals(bytes(0x1d, 0x21, 0x12, 0x1d, 0x21, 0x00), p.toByteArray());
	}
	
	@Test
	public void setAlignWritesEscAOnlyForNewValidValue(){
		Printer p = new Printer();
		p.setAlign(2);
		p.setAlign(2);
		p.setAlign(3);
		// 3 is rejected, so no ESC a is written for it.
		assertArrayEquals(bytes(0x1b, 0x61, 0x02), p.toByteArray());
	}
	
	@Test
	public void printTablePadsCellsAtSingleWidthAndRestoresFont(){
		Printer p = new Printer();
		p.setFont(2, 2);
		// At (2,2) the table switches to 0x01 so widths count single-width columns. Alignments 0,
		// 1 and 2 give left, centre and right: "a   ", " b  ", "   c". The 5-char "abcde"
		// overflows, so "x" starts at column 4 on a new line.
		p.printTable(new String[][]{{"a", "b", "c"}, {"abcde", "x", ""}}, new int[]{4, 4, 4}, new int[]{0, 1, 2});
		assertArrayEquals(bytes(0x1d, 0x21, 0x11, 0x1d, 0x21, 0x01,
				"a    b     c\n", "abcde\n     x      \n", 0x1d, 0x21, 0x11), p.toByteArray());
	}
	
	@Test
	public void printTableFromStringSplitsRowsAndCells(){
		int[] hori = new int[]{4, 4};
		int[] align = new int[]{0, 2};
		Printer p = new Printer();
		// Blank lines and "\r\n" are dropped, but ";" alone still yields two empty cells.
		p.printTable("a;b\r\n\n中;x\n;\n", hori, align);
		Printer q = new Printer();
		q.printTable(new String[][]{{"a", "b"}, {"中", "x"}, {"", ""}}, hori, align);
		assertArrayEquals(q.toByteArray(), p.toByteArray());
	}
	
	@Test
	public void setXWritesSingleWidthSpacesAndFeedsWhenBehind(){
		Printer p = new Printer();
		p.setFont(2, 1);
		p.print("a");
		// "a" at width 2 ends at column 2, so two single-width spaces reach 4. Moving back to 1
		// first needs a line feed.
		p.setX(4);
		p.setX(1);
		assertArrayEquals(bytes(0x1d, 0x21, 0x10, "a", 0x1d, 0x21, 0x00, "  ", 0x1d, 0x21, 0x10,
				"\n", 0x1d, 0x21, 0x00, " ", 0x1d, 0x21, 0x10), p.toByteArray());
	}
	
	@Test
	public void printLineFillsOneLineOfTheCurrentWidth(){
		Printer p = new Printer();
		p.print("x");
		p.printLine('-');
		// The line starts on a fresh line when the cursor is not at column 0. The default width is
		// 32 with no trailing feed.
		assertArrayEquals(bytes("x\n", repeat("-", 32)), p.toByteArray());
		
		p = new Printer();
		p.printLine('中');
		// A wide '中' fills 32 columns in 16 characters. A tab adds nothing.
		p.printLine('\t');
		assertArrayEquals(bytes(repeat("中", 16)), p.toByteArray());
		
		p = new Printer();
		p.setFont(2, 1);
		p.printLine('-');
		assertArrayEquals(bytes(0x1d, 0x21, 0x10, repeat("-", 16)), p.toByteArray());
	}
	
	@Test
	public void printQRWritesUtf8DataEndedByZero(){
		Printer p = new Printer();
		p.printQR("a中");
		// QR data is UTF-8, not GBK, and ends with 0x00.
		assertArrayEquals(new byte[]{0x1d, 0x6b, 0x20, 0x20, 0x20, 'a', (byte)0xe4, (byte)0xb8, (byte)0xad, 0x00},
				p.toByteArray());
	}
	
	@Test
	public void toBase64MatchesStandardEncoding(){
		Printer p = new Printer();
		assertEquals("", p.toBase64());
		// The buffer grows to 3, 7 and 12 bytes, so both padded and unpadded encodings are
		// compared.
		for(String s:new String[]{"中a", "中ab", "中abc"}){
			p.print(s);
			assertEquals(Base64.getEncoder().encodeToString(p.toByteArray()), p.toBase64());
		}
	}
	
	@Test
	public void resetClearsBytesFontAndAlign(){
		Printer p = new Printer();
		p.setFont(2, 2);
		p.setAlign(1);
		p.print("a");
		p.reset();
		assertEquals(0, p.toByteArray().length);
		// These bytes reappear only because reset also cleared the remembered font and alignment.
		p.setFont(2, 2);
		p.setAlign(1);
		assertArrayEquals(bytes(0x1d, 0x21, 0x11, 0x1b, 0x61, 0x01), p.toByteArray());
	}
}
