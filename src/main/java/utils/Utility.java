package utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.apache.commons.text.WordUtils;

public class Utility {

	public static Double scale(Double x, Double max, BrisaLixConfig.SCALING scaling)
	{
		try {
			// handles weird input
			if(x == null || x.equals(Double.NaN) || x == 0 || x < 0) {
				if(scaling.equals(BrisaLixConfig.SCALING.LOG10))
					x = 1000000d;
				else
					x = 0d;
			}

			Double res;
			switch (scaling){
				case MAX:
					// x=0.1 with max=100 gives 1+2 = 3. A null max fails on unboxing and returns 0
					// through the catch.
					res = (x.equals(0d))? 0 : -(Math.log10(x))+(Math.log10(max));
					break;
				case LOG10:
					// x=1 gives 6 and x=1e-3 gives 9. Values above 1e6 give a negative result.
					res = (x.equals(0d))? 0 : -(Math.log10(x))+6;
					break;
				case HITCOUNT:
					// Any positive value counts as one hit.
					res = (x.equals(0d))? 0d : 1d;
					break;
				case LN:
					res = (x.equals(0d))?  0 : -(Math.log(x));
					break;
				case SQRT:
					res = (Math.sqrt(x));
					break;
				default:
					res = x.equals(Double.NaN)? 0 : x;
					break;
			}
			return res;
		} catch(Exception ex) {
		} 
		// should only reach here if exception
		return 0d;
		
	}

	/**
	 * convenience function for string conversion with two decimal places
	 * 
	 * @param x double to convert to string 
	 * @return x formatted with two decimal places
	 */
	public static String sf(double x) {
		return String.format("%.2f", x);
	}
	
	/**
	 * class to word wrap text to fill a canvas region
	 *
	 */
	public static class WordWrapper 
	{
		private final String name;
		private final List<String> lines;
		private final double dy;
		
		private double w, h;
		
		public WordWrapper(String name) {
			this.name = name;
			this.lines = new ArrayList<>();
			
			// since height is not known at this point
			// add entire string
			this.lines.add(name);
			
			// create text to measure for drawing
			Text text = new Text("Xy");
			text.setFont(new Font(10d));
			// Line height comes from a 10pt sample, so it holds only for text drawn near that
			// size.
			this.dy = text.getBoundsInLocal().getHeight();
		}
		
		public void setSize(double w, double h) {
			// only wrap if different size
			if (this.w != w | this.h != h) {
				this.w = w;
				this.h = h;
				this.wrap();
			}
		}

		private void wrap() 
		{
			lines.clear();
			// break into lines of the appropriate width
			lines.addAll(Arrays.asList(WordUtils.wrap(this.name, (int) this.w / 5, "\n", true).split("\n")));
			
			// truncate names that would spill outside pane
			int n = Math.max(0, (int) (this.h / dy) - 1);
			if (this.lines.size() > n) {
				for (int i = this.lines.size() - 1; i > n; i--)
					this.lines.remove(i);
				this.lines.set(n, this.lines.get(n) + "...");
			}
		}
		
		private String sanitize(String name) {
			// & is escaped first so the entities added afterwards are not escaped again.
			name = name.replaceAll("&", "&amp;");
			name = name.replaceAll("\"", "&quot;");
			name = name.replaceAll("'", "&apos;");
			name = name.replaceAll("<", "&lt;");
			name = name.replaceAll(">", "&gt;");
			return name;
		}
		
		public void draw(GraphicsContext gc, double cx, double cy)
		{
			if (lines.size() == 1) {
				gc.fillText(lines.get(0), cx, cy, w);
			} else {
				// move top of text up then draw from there down
				double y = cy - dy * (lines.size()-1) / 2 + dy / 4;
				for (int i = 0; i < lines.size(); i++) {
					gc.fillText(lines.get(i), cx, y, w);
					y += dy;
				}
			}
		}
		
		public List<String> getSVG(double cx, double cy, int nSpace)
		{
			List<String> svg = new ArrayList<>();
			
			String space = "";
			for (int i=0; i<nSpace; i++)
				space += " ";
			
			if (lines.size() == 1) {
				svg.add(space + "<text x=\"" + sf(cx) + "\" y=\"" + sf(cy) + "\">" + sanitize(lines.get(0)) + "</text>");
			} else {
				// Uses the same offset as draw so the SVG matches the canvas.
				svg.add(space + "<text y=\"" + sf(cy - dy * ((lines.size() - 1)) / 2 + dy / 4) + "\">");
				// The first tspan has dy=0. Each later one moves down by dy.
				String tspan = space + " <tspan x=\"" + sf(cx) + "\" dy=\"0\">" + sanitize(lines.get(0)) + "</tspan>";
				for (int i = 1; i < lines.size(); i++)
					tspan += "<tspan x=\"" + sf(cx) + "\" dy=\"" + sf(dy) + "\">" + sanitize(lines.get(i)) + "</tspan>";
				svg.add(tspan);
				svg.add(space + "</text>");
			}
					
			return svg;
		}
	}
}
