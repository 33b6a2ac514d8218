/*
 * Builds JFreeChart charts from a RowSet, picking the chart kind from a type string and mapping
 * the row set's columns to pie, category, XY, bubble, Gantt, meter or thermometer data. drawChart
 * stores the URL and tooltip patterns, label overrides and legend position, builds the chart once
 * through createChartPanel, then on every call attaches this object as the plot's URL and tooltip
 * generator and paints into the given Graphics2D. While the chart draws, the generate methods fill
 * those patterns with MessageFormat. The ChartRenderingInfo that drawChart returns is what
 * getToolTipAreas and getUrlAreas read back as shapes. The built chart is kept in the chart field,
 * so later calls reuse it and ignore a new row set or type.
 */
package com.hg.swing;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.talvezo.util.ColorParser;
import com.talvezo.util.DateFormats;
import com.talvezo.util.HgException;
import com.talvezo.util.NumberParser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DialShape;
import org.jfree.chart.plot.MeterInterval;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.RingPlot;
import org.jfree.chart.plot.SpiderWebPlot;
import org.jfree.chart.plot.ThermometerPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.urls.CategoryURLGenerator;
import org.jfree.chart.urls.PieURLGenerator;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.category.IntervalCategoryDataset;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleEdge;
import org.jfree.util.TableOrder;

/**
 * The class is its own URL and tooltip generator for pie, category and XY plots, so the patterns
 * stored by drawChart reach the chart only through these callbacks.
 */
public class ChartPanelFactory implements PieURLGenerator, CategoryURLGenerator, XYURLGenerator, PieToolTipGenerator, CategoryToolTipGenerator, XYToolTipGenerator {

	/**
	 * MessageFormat patterns set on each drawChart call; an empty pattern makes the matching
	 * generate methods return null, which leaves the entity without URL or tooltip text.
	 */
	private String urlPattern;
	private String toolTipPattern;
	/**
	 * Non-empty overrides replace the axis labels derived from field names; drawChart sets them,
	 * so a direct call to createChartPanel sees whatever the last drawChart stored, or empty
	 * strings.
	 */
	private String domainLabelOverride = "";
	private String rangeLabelOverride = "";
	/**
	 * Accepted values are left, top, right, bottom or hidden; any other value lets
	 * createChartPanel decide from the data whether to keep the legend.
	 */
	private String legendPosition = "";
	/**
	 * Built on the first drawChart call that has a row set and reused afterwards; only when it is
	 * null again does a later drawChart build a new chart.
	 */
	public JFreeChart chart = null;

	public static final String CHART_PIE = "pie";
	public static final String CHART_PIE_3D = "pie3d";
	public static final String CHART_RING = "ring";
	public static final String CHART_BAR = "bar";
	public static final String CHART_BAR_3D = "bar3d";
	public static final String CHART_HBAR = "hbar";
	public static final String CHART_HBAR_3D = "hbar3d";
	public static final String CHART_STACK = "stack";
	public static final String CHART_STACK_3D = "stack3d";
	public static final String CHART_HSTACK = "hstack";
	public static final String CHART_HSTACK_3D = "hstack3d";
	public static final String CHART_LINE = "line";
	public static final String CHART_LINE_3D = "line3d";
	public static final String CHART_AREA = "area";
	public static final String CHART_SCATTER = "scatter";
	public static final String CHART_BUBBLE = "bubble";
	public static final String CHART_GANTT = "gant";
	public static final String CHART_THERMOMETER = "thermometer";
	public static final String CHART_METER = "meter";
	public static final String CHART_RADAR = "radar";
	/**
	 * Axis labels worked out on each createChartPanel call from field short names and overrides;
	 * createCategoryDataset blanks both when it turns each value column into its own series.
	 */
	private String domainLabel = "";
	private String rangeLabel = "";

	/**
	 * Pattern arguments: {0} is the URL-encoded section key and {1} the section value formatted
	 * with the default locale's number format, e.g. key North with value 1234.5 gives North and
	 * 1,234.5 under a US locale.
	 */
	public String generateURL(PieDataset dataset, Comparable key, int pieIndex) {
		String result = null;
		if (urlPattern.length() > 0) {
			result = MessageFormat.format(urlPattern, new String[] { urlEncode(key.toString()), NumberFormat.getNumberInstance().format(dataset.getValue(key)) });
		}
		return result;
	}

	/**
	 * Encodes in the form style of URLEncoder, so a space becomes a plus sign, e.g. New York
	 * becomes New+York; the catch exists because the checked exception must be handled, and UTF-8
	 * is a charset every Java runtime supports.
	 */
	private String urlEncode(String instring) {
		try {
			return java.net.URLEncoder.encode(instring, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return instring;
		}
	}

	/**
	 * Pattern arguments: {0} is the URL-encoded category (column key), {1} the series (row key) as
	 * plain text and {2} the formatted value.
	 */
	public String generateURL(CategoryDataset dataset, int series, int category) {
		String result = null;
		if (urlPattern.length() > 0) {
			result = MessageFormat.format(urlPattern, new String[] { urlEncode(dataset.getColumnKey(category).toString()), dataset.getRowKey(series).toString(), NumberFormat.getNumberInstance().format(dataset.getValue(series, category)) });
		}
		return result;
	}

	/**
	 * Pattern arguments: {0} is the x value and {1} the y value, both formatted numbers; the
	 * series key is not passed.
	 */
	public String generateURL(XYDataset dataset, int series, int item) {
		String result = null;
		if (urlPattern.length() > 0) {
			result = MessageFormat.format(urlPattern, new String[] { NumberFormat.getNumberInstance().format(dataset.getXValue(series, item)), NumberFormat.getNumberInstance().format(dataset.getYValue(series, item)) });
		}
		return result;
	}

	/**
	 * Same argument order as the pie URL pattern, but the key is left unencoded because it is
	 * shown as text.
	 */
	public String generateToolTip(PieDataset dataset, Comparable key) {
		String result = null;
		if (toolTipPattern.length() > 0) {
			result = MessageFormat.format(toolTipPattern, new String[] { key.toString(), NumberFormat.getNumberInstance().format(dataset.getValue(key)) });
		}
		return result;
	}

	/**
	 * Same argument order as the category URL pattern, with the category left unencoded.
	 */
	public String generateToolTip(CategoryDataset dataset, int series, int category) {
		String result = null;
		if (toolTipPattern.length() > 0) {
			result = MessageFormat.format(toolTipPattern, new String[] { dataset.getColumnKey(category).toString(), dataset.getRowKey(series).toString(), NumberFormat.getNumberInstance().format(dataset.getValue(series, category)) });
		}
		return result;
	}

	public String generateToolTip(XYDataset dataset, int series, int item) {
		String result = null;
		if (toolTipPattern.length() > 0) {
			result = MessageFormat.format(toolTipPattern, new String[] { NumberFormat.getNumberInstance().format(dataset.getXValue(series, item)), NumberFormat.getNumberInstance().format(dataset.getYValue(series, item)) });
		}
		return result;
	}

	/**
	 * Reads the entities the chart recorded into the rendering info during drawChart, so it must
	 * get the info returned by that call; any other object, or no chart yet, yields an empty list.
	 */
	public List getToolTipAreas(Graphics2D g2, Object r) {
		List result = new ArrayList();
		if ((chart != null) && (r instanceof ChartRenderingInfo)) {
			EntityCollection entities = ((ChartRenderingInfo) r).getEntityCollection();
			if (entities != null) {
				for (Iterator it = entities.iterator(); it.hasNext();) {
					ChartEntity entity = (ChartEntity) it.next();
					if ((entity.getToolTipText() != null) && (entity.getToolTipText().length() > 0)) {
						// Entity areas are in chart coordinates; applying the current transform of
						// g2 maps them into the space the chart was painted in, so g2 should carry
						// the transform that drawChart used.
						result.add(new BaseShape(entity.getToolTipText(), g2.getTransform().createTransformedShape(entity.getArea())));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Mirror of getToolTipAreas that collects the URL text of each entity instead of its tooltip.
	 */
	public List getUrlAreas(Graphics2D g2, Object r) {
		List result = new ArrayList();
		if ((chart != null) && (r instanceof ChartRenderingInfo)) {
			EntityCollection entities = ((ChartRenderingInfo) r).getEntityCollection();
			if (entities != null) {
				for (Iterator it = entities.iterator(); it.hasNext();) {
					ChartEntity entity = (ChartEntity) it.next();
					if ((entity.getURLText() != null) && (entity.getURLText().length() > 0)) {
						result.add(new BaseShape(entity.getURLText(), g2.getTransform().createTransformedShape(entity.getArea())));
					}
				}
			}
		}
		return result;
	}

	/**
	 * The patterns, label overrides and legend position are stored on every call, but the caption,
	 * sub caption, type and row set are used only while no chart has been built yet.
	 */
	public ChartRenderingInfo drawChart(Graphics2D g2, RowSet set, String urlPattern, String toolTipPattern, String caption, String subCaption, String chartType, String domainLabel, String rangeLabel, String legendPosients, int width, int height) {
		this.urlPattern = urlPattern;
		this.toolTipPattern = toolTipPattern;
		domainLabelOverride = domainLabel;
		rangeLabelOverride = rangeLabel;
		this.legendPosition = legendPosients;
		// A build failure is swallowed, leaving chart null, so nothing is drawn and the returned
		// info holds no entities.
		if ((chart == null) && (set != null)) {
			try {
				JPanel panel = createChartPanel(set, caption, subCaption, chartType);
				chart = ((ChartPanel) panel).getChart();
				// A fully transparent chart background lets whatever was already painted on g2
				// show through.
				chart.setBackgroundPaint(new Color(0, 0, 0, 0));
				chart.setRenderingHints(g2.getRenderingHints());
			} catch (HgException e) {
				// Never mind
			}
		}
		// A fresh entity collection per call keeps the areas of earlier draws out of the returned
		// info.
		ChartRenderingInfo info = new ChartRenderingInfo(new org.jfree.chart.entity.StandardEntityCollection());
		if (chart != null) {
			Plot plot = chart.getPlot();
			// For multi-pie charts the generators go on the shared sub-chart plot that paints each
			// small pie.
			if (plot instanceof MultiplePiePlot) {
				plot = ((MultiplePiePlot) plot).getPieChart().getPlot();
			}
			// Generators are attached on every draw, and the generate methods read the pattern
			// fields at draw time, so each call's patterns apply.
			if (plot instanceof PiePlot) {
				((PiePlot) plot).setURLGenerator(this);
				((PiePlot) plot).setToolTipGenerator(this);
			} else if (plot instanceof PiePlot3D) {
				((PiePlot3D) plot).setURLGenerator(this);
				((PiePlot3D) plot).setToolTipGenerator(this);
			} else if (plot instanceof RingPlot) {
				((RingPlot) plot).setURLGenerator(this);
				((RingPlot) plot).setToolTipGenerator(this);
			} else if (plot instanceof CategoryPlot) {
				((CategoryPlot) plot).getRenderer().setItemURLGenerator(this);
				((CategoryPlot) plot).getRenderer().setToolTipGenerator(this);
			} else if (plot instanceof XYPlot) {
				((XYPlot) plot).getRenderer().setURLGenerator(this);
				((XYPlot) plot).getRenderer().setToolTipGenerator(this);
			}
			// The drawing area is one pixel larger than width and height, e.g. 400 by 300 draws
			// into 401 by 301.
			chart.draw(g2, new Rectangle2D.Double(0, 0, width + 1, height + 1), info);
		}
		return info;
	}

	/**
	 * Builds the chart for the requested type, then applies sub caption, legend placement, plot
	 * background and palette, and wraps it in a ChartPanel; drawChart takes the chart back out of
	 * that panel.
	 */
	public JPanel createChartPanel(RowSet set, String caption, String subCaption, String chartType) throws HgException {
		JFreeChart chart = null;
		// Label choice by field count: one field labels only the range; two use field 0 for the
		// domain and field 1 for the range; with three or more, bubbles use fields 0 and 1 when
		// there are exactly three and fields 1 and 2 when there are more, scatter, line and area
		// use fields 1 and 2, and every other type uses fields 0 and 2.
		int size = set.fieldSize();
		if (size == 1) {
			rangeLabel = set.fieldAt(0).getShortName();
		} else if (size == 2) {
			rangeLabel = set.fieldAt(1).getShortName();
			domainLabel = set.fieldAt(0).getShortName();
		} else if (size > 2) {
			if (chartType.equals(CHART_BUBBLE)) {
				if (size == 3) {
					rangeLabel = set.fieldAt(1).getShortName();
					domainLabel = set.fieldAt(0).getShortName();
				} else if (size > 3) {
					rangeLabel = set.fieldAt(2).getShortName();
					domainLabel = set.fieldAt(1).getShortName();
				}
			} else if (chartType.equals(CHART_SCATTER) || chartType.equals(CHART_LINE) || chartType.equals(CHART_LINE_3D) || chartType.equals(CHART_AREA)) {
				domainLabel = set.fieldAt(1).getShortName();
				rangeLabel = set.fieldAt(2).getShortName();
			} else {
				domainLabel = set.fieldAt(0).getShortName();
				rangeLabel = set.fieldAt(2).getShortName();
			}
		}
		// Overrides win over derived names, and both labels are trimmed afterwards.
		if (domainLabelOverride.length() > 0) {
			domainLabel = domainLabelOverride;
		}
		if (rangeLabelOverride.length() > 0) {
			rangeLabel = rangeLabelOverride;
		}
		domainLabel = domainLabel.trim();
		rangeLabel = rangeLabel.trim();
		// With more than two fields a pie or ring chart becomes a grid of pies, one per dataset
		// row because of TableOrder.BY_ROW; rows are keyed by field 0 for grouped data and by
		// field name otherwise.
		if (chartType.equals(CHART_PIE) || chartType.equals(CHART_RING)) {
			Plot plot;
			if (set.fieldSize() > 2) {
				chart = ChartFactory.createMultiplePieChart(caption, createCategoryDataset(set, true), TableOrder.BY_ROW, true, true, true);
				if (chartType.equals(CHART_PIE)) {
					plot = ((MultiplePiePlot) chart.getPlot()).getPieChart().getPlot();
				} else {
					// For rings the shared sub-chart is replaced by one holding a RingPlot with no
					// dataset, no legend, no background and a bold title at the bottom;
					// MultiplePiePlot hands each row's data to that plot when it draws.
					plot = new RingPlot(null);
					JFreeChart pieChart = new JFreeChart(plot);
					pieChart.removeLegend();
					pieChart.setBackgroundPaint(null);
					TextTitle seriesTitle = new TextTitle("Series Title", new Font("SansSerif", Font.BOLD, 12));
					seriesTitle.setPosition(RectangleEdge.BOTTOM);
					pieChart.setTitle(seriesTitle);
					((MultiplePiePlot) chart.getPlot()).setPieChart(pieChart);
				}
			} else {
				if (chartType.equals(CHART_PIE)) {
					chart = ChartFactory.createPieChart(caption, createPieDataset(set), true, true, true);
				} else {
					chart = ChartFactory.createRingChart(caption, createPieDataset(set), true, true, true);
				}
				plot = chart.getPlot();
			}
			// Section labels read key=value(percent), e.g. a section North worth 25 of a total 200
			// shows North=25(12.50%).
			if (plot instanceof PiePlot) {
				((PiePlot) plot).setLabelGenerator(new StandardPieSectionLabelGenerator("{0}={1}({2})", NumberFormat.getNumberInstance(), new java.text.DecimalFormat("0.00%")));
			}
		} else if (chartType.equals(CHART_PIE_3D)) {
			Plot plot;
			// 3D pies follow the same split: more than two fields give one 3D pie per dataset row.
			if (set.fieldSize() > 2) {
				chart = ChartFactory.createMultiplePieChart3D(caption, createCategoryDataset(set, true), TableOrder.BY_ROW, true, true, true);
				plot = ((MultiplePiePlot) chart.getPlot()).getPieChart().getPlot();
			} else {
				chart = ChartFactory.createPieChart3D(caption, createPieDataset(set), true, true, true);
				plot = chart.getPlot();
			}
			// The palette supplier set here is kept by the check near the end of this method.
			if (plot instanceof PiePlot3D) {
				((PiePlot3D) plot).setLabelGenerator(new StandardPieSectionLabelGenerator("{0}={1}({2})", NumberFormat.getNumberInstance(), new java.text.DecimalFormat("0.00%")));
				plot.setDrawingSupplier(new PaletteDrawingSupplier());
			}
		} else if (chartType.equals(CHART_RING)) {
			chart = ChartFactory.createRingChart(caption, createPieDataset(set), true, true, true);
			((PiePlot) chart.getPlot()).setLabelGenerator(new StandardPieSectionLabelGenerator("{0}={1}({2})", NumberFormat.getNumberInstance(), new java.text.DecimalFormat("0.00%")));
		} else if (chartType.equals(CHART_BUBBLE)) {
			chart = ChartFactory.createBubbleChart(caption, domainLabel, rangeLabel, createBubbleDataset(set), PlotOrientation.VERTICAL, true, true, true);
			chart.getPlot().setDrawingSupplier(new PaletteDrawingSupplier());
		} else if (chartType.equals(CHART_SCATTER)) {
			chart = ChartFactory.createScatterPlot(caption, domainLabel, rangeLabel, createXYDataset(set), PlotOrientation.VERTICAL, true, true, true);
		} else if (chartType.equals(CHART_GANTT)) {
			if (set.fieldSize() > 0) {
				if (domainLabelOverride.length() > 0) {
					domainLabel = domainLabelOverride.trim();
				} else {
					domainLabel = set.fieldAt(0).getShortName().trim();
				}
				// The domain axis lists the task names; the range axis is an unlabelled date axis
				// whose ticks use the shared date pattern.
				chart = ChartFactory.createGanttChart(caption, domainLabel, "", createGanttDataset(set), true, true, true);
				((DateAxis) chart.getCategoryPlot().getRangeAxis(0)).setDateFormatOverride(new java.text.SimpleDateFormat(DateFormats.DATE_PATTERN));
			}
		} else if (chartType.equals(CHART_METER)) {
			// value/min/max/unit/ranges in format 1,green,good;25,yellow,less good;50,red,bad
			Row row;
			// Only the first row is read; an empty row set uses a row with no fields, so every
			// column below falls back to its default.
			if (set.size() > 0) {
				row = set.get(0);
			} else {
				row = new Row(new HashMap());
			}
			DefaultValueDataset dataset = new DefaultValueDataset();
			// Field 0 is the needle value, parsed as an integer with 50 as the fallback.
			dataset.setValue(new Integer(NumberParser.parseInt(row.fieldSize() > 0 ? row.get(0) : "", 50)));
			// The anonymous subclass replaces tick drawing: outer ticks are short inward strokes
			// labelled inside the dial, and a tick with islower set draws no stroke, only its
			// value label below the dial centre.
			MeterPlot plot = new MeterPlot(dataset) {

				protected void drawTick(Graphics2D g2, Rectangle2D meterArea, double value, boolean asText, Paint outlinePaint, boolean islower, String nmUnit) {
					double valueAngle = valueToAngle(value);
					double centerX = meterArea.getCenterX();
					double centerY = meterArea.getCenterY();
					Paint color = outlinePaint == null ? java.awt.Color.white : outlinePaint;
					g2.setPaint(color);
					g2.setStroke(new BasicStroke(2.0f));
					double ltlic = 0.0;
					double ltlis = 0.0;
					if (!islower) {
						// Outer tick radius is half the meter width plus 3, and the tick runs 15
						// pixels inward, e.g. a 200 wide meter draws from radius 103 to 88.
						double rd = meterArea.getWidth() / 2.0 + 3;
						double ric = rd - 15;
						// Degrees become radians, and sine is subtracted because screen y grows
						// downward, so 90 degrees points straight up from the centre.
						double xylc = centerX + rd * Math.cos(Math.PI * valueAngle / 180);
						double xyls = centerY - rd * Math.sin(Math.PI * valueAngle / 180);
						double xylic = centerX + ric * Math.cos(Math.PI * valueAngle / 180);
						double xylis = centerY - ric * Math.sin(Math.PI * valueAngle / 180);
						ltlic = xylic;
						ltlis = xylis;
						Line2D line = new Line2D.Double(xylc, xyls, xylic, xylis);
						g2.draw(line);
					} else {
						// For the lower label the anchor is the dial centre and the angle is
						// forced to 90 so the text is centred horizontally.
						valueAngle = 90;
						ltlic = centerX;
						ltlis = centerY;
					}
					if (getTickLabelsVisible() && asText) {
						String label = getTickLabelFormat().format(value);
						// Only the lower label carries the unit text and uses the value font.
						if (islower && nmUnit != null) {
							label = label + " " + nmUnit;
						}
						if (islower) {
							g2.setFont(getValueFont());
						} else if (getTickLabelFont() != null) {
							g2.setFont(getTickLabelFont());
						}
						FontMetrics fm = g2.getFontMetrics();
						Rectangle2D bounds = TextUtilities.getTextBounds(label, g2, fm);
						double textLoc = 0.0;
						// The lower label starts 10 pixels below the centre; tick labels start at
						// the inner end of the tick.
						textLoc = islower ? ltlis + 10 : ltlis;
						double textLolc = ltlic;
						// Away from 90 and 270 degrees, ticks on the right half (below 90 or above
						// 270) end their text at the tick so it stays inside the dial, and ticks
						// on the left half start their text there; at 90 or 270 the text is
						// centred on the anchor.
						if (valueAngle != 90 && valueAngle != 270) {
							boolean rightTick = valueAngle < 90 || valueAngle > 270;
							textLolc = rightTick ? ltlic - bounds.getWidth() : ltlic;
						} else {
							textLolc = ltlic - bounds.getWidth() / 2;
						}
						// Angles between 135 and 225, or above 315 or below 45, raise the baseline
						// by half the text height and all others lower it; the lower label, fixed
						// at 90, is lowered, ending at centre y plus 10 plus half the height.
						boolean right = valueAngle > 135 && valueAngle < 225;
						boolean top = valueAngle > 315 || valueAngle < 45;
						if (top || right) {
							textLoc -= bounds.getHeight() / 2;
						} else {
							textLoc += bounds.getHeight() / 2;
						}
						g2.setPaint(Color.BLACK);
						g2.drawString(label, (float) textLolc, (float) textLoc);
					}
				}
			};
			// A 180 degree chord dial gives a half-circle meter with a flat bottom.
			plot.setMeterAngle(180);
			plot.setDialShape(DialShape.CHORD);
			Range range;
			// Fields 1 and 2 are minimum and maximum, defaulting to 0 and 100; Range rejects a
			// lower bound above the upper one, so e.g. min 80 and max 20 fall back to 0 to 100.
			try {
				range = new Range(NumberParser.parseInt(row.fieldSize() > 1 ? row.get(1) : "", 0), NumberParser.parseInt(row.fieldSize() > 2 ? row.get(2) : "", 100));
			} catch (Exception e) {
				range = new Range(0, 100);
			}
			// Bands without an end value run up to this maximum.
			int rangeEnd = (int) range.getUpperBound();
			plot.setRange(range);
			plot.setUnits(row.fieldSize() > 3 ? row.get(3).toString() : "");
			if (row.fieldSize() > 4) {
				// Field 4 lists bands as end,colour,label separated by semicolons; each band
				// starts where the previous one ended, so with a 0 to 100 range the string
				// 1,green,good;25,yellow,less good;50,red,bad yields 0 to 1, 1 to 25 and 25 to 50.
				String[] intervals = row.get(4).toString().split(";");
				int rangeStart = (int) range.getLowerBound();
				for (int i = 0; i < intervals.length; i++) {
					String[] part = intervals[i].split(",");
					Range intervalRange;
					try {
						// An end below the current start makes Range throw, which turns the band
						// into an empty one at the start, e.g. end 10 after a band ending at 25
						// gives 25 to 25.
						intervalRange = new Range(rangeStart, part.length > 0 ? NumberParser.parseInt(part[0], rangeEnd) : rangeEnd);
					} catch (Exception e) {
						intervalRange = new Range(rangeStart, rangeStart);
					}
					// A missing colour uses light grey as the fallback, and every band colour is
					// made half transparent with alpha 128.
					Color color = ColorParser.parse(part.length > 1 ? part[1] : "", Color.LIGHT_GRAY);
					Color colorWithTransparency = new Color(color.getRed(), color.getGreen(), color.getBlue(), 128);
					plot.addInterval(new MeterInterval(part.length > 2 ? part[2] : "", intervalRange, colorWithTransparency, new BasicStroke(), colorWithTransparency));
					// The next band starts at this band's end, truncated to an integer.
					rangeStart = (int) intervalRange.getUpperBound();
				}
			} else {
				// Without bands the range is cut into ten equal unlabelled intervals, e.g. 0 to
				// 100 gives 0 to 10 through 90 to 100.
				double increment = (range.getUpperBound() - range.getLowerBound()) / 10.0;
				for (int i = 1; i <= 10; i++) {
					plot.addInterval(new MeterInterval("", new Range(range.getLowerBound() + (i - 1) * increment, range.getLowerBound() + i * increment)));
				}
			}
			plot.setDialBackgroundPaint(Color.LIGHT_GRAY);
			plot.setNeedlePaint(Color.BLACK);
			plot.setValuePaint(Color.BLACK);
			plot.setDialOutlinePaint(Color.BLACK);
			chart = new JFreeChart(caption, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		} else if (chartType.equals(CHART_THERMOMETER)) {
			// value/min/max/unit
			Row row;
			if (set.size() > 0) {
				row = set.get(0);
			} else {
				row = new Row(new HashMap());
			}
			DefaultValueDataset dataset = new DefaultValueDataset();
			// Same row layout as the meter: value in field 0 defaulting to 50, minimum and maximum
			// in fields 1 and 2 with the same fallback to 0 to 100.
			dataset.setValue(new Integer(NumberParser.parseInt(row.fieldSize() > 0 ? row.get(0) : "", 50)));
			ThermometerPlot plot = new ThermometerPlot(dataset);
			Range range;
			try {
				range = new Range(NumberParser.parseInt(row.fieldSize() > 1 ? row.get(1) : "", 0), NumberParser.parseInt(row.fieldSize() > 2 ? row.get(2) : "", 100));
			} catch (Exception e) {
				range = new Range(0, 100);
			}
			plot.setRange(range.getLowerBound(), range.getUpperBound());
			// Field 3 is parsed as an integer unit code, with 2 used when the field is absent.
			plot.setUnits(NumberParser.parseInt(row.fieldSize() > 3 ? row.get(3).toString() : "2"));
			chart = new JFreeChart(caption, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		} else {
			// invert decides whether row labels become categories along the axis (true) or
			// separate series. With more than two fields only types starting with line, radar or
			// area invert; with one or two, every type without stack or bar in its name inverts,
			// e.g. two-field line data forms one series across all labels while two-field bar data
			// gives each row its own series.
			boolean invert = false;
			if (set.fieldSize() > 2) {
				invert = (chartType.indexOf("line") == 0) || (chartType.indexOf("radar") == 0) || (chartType.indexOf("area") == 0);
			} else {
				invert = (chartType.indexOf("stack") < 0) && (chartType.indexOf("bar") < 0);
			}
			CategoryDataset dataset = createCategoryDataset(set, invert);
			// The overrides are applied again because createCategoryDataset may have blanked both
			// labels.
			if (domainLabelOverride.length() > 0) {
				domainLabel = domainLabelOverride;
			}
			if (rangeLabelOverride.length() > 0) {
				rangeLabel = rangeLabelOverride;
			}
			domainLabel = domainLabel.trim();
			rangeLabel = rangeLabel.trim();
			if (chartType.equals(CHART_BAR)) {
				chart = ChartFactory.createBarChart(caption, domainLabel, rangeLabel, dataset, PlotOrientation.VERTICAL, true, true, true);
			} else if (chartType.equals(CHART_BAR_3D)) {
				chart = ChartFactory.createBarChart3D(caption, domainLabel, rangeLabel, dataset, PlotOrientation.VERTICAL, true, true, true);
			} else if (chartType.equals(CHART_HBAR)) {
				chart = ChartFactory.createBarChart(caption, domainLabel, rangeLabel, dataset, PlotOrientation.HORIZONTAL, true, true, true);
			} else if (chartType.equals(CHART_HBAR_3D)) {
				chart = ChartFactory.createBarChart3D(caption, domainLabel, rangeLabel, dataset, PlotOrientation.HORIZONTAL, true, true, true);
			} else if (chartType.equals(CHART_STACK)) {
				chart = ChartFactory.createStackedBarChart(caption, domainLabel, rangeLabel, dataset, PlotOrientation.VERTICAL, true, true, true);
			} else if (chartType.equals(CHART_STACK_3D)) {
				chart = ChartFactory.createStackedBarChart3D(caption, domainLabel, rangeLabel, dataset, PlotOrientation.VERTICAL, true, true, true);
			} else if (chartType.equals(CHART_HSTACK)) {
				chart = ChartFactory.createStackedBarChart(caption, domainLabel, rangeLabel, dataset, PlotOrientation.HORIZONTAL, true, true, true);
			} else if (chartType.equals(CHART_HSTACK_3D)) {
				chart = ChartFactory.createStackedBarChart3D(caption, domainLabel, rangeLabel, dataset, PlotOrientation.HORIZONTAL, true, true, true);
			} else if (chartType.equals(CHART_LINE)) {
				chart = ChartFactory.createLineChart(caption, domainLabel, rangeLabel, dataset, PlotOrientation.VERTICAL, true, true, true);
				// Line charts get integer tick units on the value axis and visible point shapes.
				CategoryPlot plot = (CategoryPlot) chart.getPlot();
				((NumberAxis) plot.getRangeAxis()).setStandardTickUnits(NumberAxis.createIntegerTickUnits());
				((LineAndShapeRenderer) plot.getRenderer()).setShapesVisible(true);
			} else if (chartType.equals(CHART_LINE_3D)) {
				chart = ChartFactory.createLineChart3D(caption, domainLabel, rangeLabel, dataset, PlotOrientation.VERTICAL, true, true, true);
			} else if (chartType.equals(CHART_RADAR)) {
				// Radar charts are built directly on a SpiderWebPlot, so the axis labels are not
				// used.
				SpiderWebPlot plot = new SpiderWebPlot(dataset);
				plot.setDrawingSupplier(new PaletteDrawingSupplier());
				chart = new JFreeChart(caption, plot);
			} else if (chartType.equals(CHART_AREA)) {
				chart = ChartFactory.createAreaChart(caption, domainLabel, rangeLabel, dataset, PlotOrientation.VERTICAL, true, true, true);
				// Area charts with more than two fields get the palette supplier here.
				if (set.fieldSize() > 2) {
					((CategoryPlot) chart.getPlot()).setDrawingSupplier(new PaletteDrawingSupplier());
				}
			} else {
				chart = ChartFactory.createBarChart(caption, domainLabel, rangeLabel, dataset, PlotOrientation.VERTICAL, true, true, true);
			}
			// Shared setup for every category plot: 15 percent headroom above the highest value,
			// vertical gridlines and item labels showing each value.
			if (chart.getPlot() instanceof CategoryPlot) {
				CategoryPlot plot = (CategoryPlot) chart.getPlot();
				// This allows the peaks not touch the frame
				plot.getRangeAxis().setUpperMargin(0.15);
				// This enables vertical category lines
				plot.setDomainGridlinesVisible(true);
				CategoryAxis domAxis = plot.getDomainAxis();
				// When the row set has more than three rows the category labels are tilted 45
				// degrees.
				if (set.size() > 3) {
					domAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
				}
				CategoryItemRenderer renderer = plot.getRenderer();
				CategoryItemLabelGenerator generator = new StandardCategoryItemLabelGenerator();
				renderer.setItemLabelGenerator(generator);
				renderer.setItemLabelsVisible(true);
			}
		}
		if (subCaption.length() > 0) {
			chart.addSubtitle(new TextTitle(subCaption));
		}
		// Explicit positions move the legend; otherwise it is removed for hidden, for
		// single-series data and for Gantt, meter, ring and any pie type, and left in its default
		// place for the rest.
		if (legendPosition.equals("left")) {
			chart.getLegend().setPosition(RectangleEdge.LEFT);
		} else if (legendPosition.equals("top")) {
			chart.getLegend().setPosition(RectangleEdge.TOP);
		} else if (legendPosition.equals("right")) {
			chart.getLegend().setPosition(RectangleEdge.RIGHT);
		} else if (legendPosition.equals("bottom")) {
			chart.getLegend().setPosition(RectangleEdge.BOTTOM);
		} else if (legendPosition.equals("hidden") || (((set.fieldSize() <= 2) || chartType.equals(CHART_BUBBLE)) && (set.fieldSize() <= 3) && (chartType.indexOf("stack") < 0) && (chartType.indexOf("bar") < 0)) || chartType.equals(CHART_GANTT) || chartType.equals(CHART_METER) || chartType.equals(CHART_RING) || (chartType.indexOf("pie") >= 0)) {
			chart.removeLegend();
		} // else we have a legend and want it placed automatically
		// For multi-pie charts the background and palette go on the shared sub-chart plot.
		Plot plot = chart.getPlot();
		if (plot instanceof MultiplePiePlot) {
			plot = ((MultiplePiePlot) plot).getPieChart().getPlot();
		}
		// White at alpha 128 gives a half transparent plot background.
		Color transparent = new Color(255, 255, 255, 128);
		plot.setBackgroundPaint(transparent);
		// A palette supplier set earlier for 3D pies, bubbles, radar or area charts is kept; any
		// other plot gets one built with 255.
		if (!(plot.getDrawingSupplier() instanceof PaletteDrawingSupplier)) {
			plot.setDrawingSupplier(new PaletteDrawingSupplier(255));
		}
		// The preferred size of 400 by 300 matters only for Swing layout; drawChart paints with
		// its own width and height.
		JPanel chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new Dimension(400, 300));
		return chartPanel;
	}

	/**
	 * All tasks go into one series named after field 0; each row gives the task name from field 0,
	 * start from field 1 and end from field 2, with the current time passed as the fallback date,
	 * and an optional completion fraction from field 3 with 0 as fallback.
	 */
	private IntervalCategoryDataset createGanttDataset(RowSet set) throws HgException {
		TaskSeries taskSeries = new TaskSeries(set.fieldSize() > 0 ? set.fieldAt(0).name : "");
		for (int i = 0; i < set.size(); i++) {
			Row row = set.get(i);
			Task task = new Task((row.get(0)).toString(), NumberParser.parseDate(set.fieldSize() > 1 ? (row.get(1)).toString() : "", new java.util.Date()), NumberParser.parseDate(set.fieldSize() > 2 ? (row.get(2)).toString() : "", new java.util.Date()));
			if (set.fieldSize() > 3) {
				task.setPercentComplete(NumberParser.parseDouble((row.get(3)).toString(), 0.0));
			}
			taskSeries.add(task);
		}
		TaskSeriesCollection result = new TaskSeriesCollection();
		result.add(taskSeries);
		return result;
	}

	/**
	 * One field: sections are keyed 1, 2, 3 by row position. Two fields: field 0 is the key and
	 * field 1 the value, and a repeated key replaces the earlier value. Any other field count
	 * returns an empty dataset.
	 */
	private DefaultPieDataset createPieDataset(RowSet set) throws HgException {
		DefaultPieDataset result = new DefaultPieDataset();
		int size = set.fieldSize();
		if (size == 1) {
			for (int i = 0; i < set.size(); i++) {
				result.setValue(String.valueOf(i + 1), NumberParser.parseDouble(set.getCellValue(i, 0)));
			}
		} else if (size == 2) {
			for (int i = 0; i < set.size(); i++) {
				result.setValue(String.valueOf(set.getCellValue(i, 0)), NumberParser.parseDouble(set.getCellValue(i, 1)));
			}
		}
		return result;
	}

	/**
	 * vertical true puts row labels on the category axis, false makes each row its own series.
	 * With one field the labels are row positions 1, 2, 3; with two, field 0 labels field 1; with
	 * more, the rows are read as grouped or as one row per category.
	 */
	private CategoryDataset createCategoryDataset(RowSet set, boolean vertical) throws HgException {
		DefaultCategoryDataset result = new DefaultCategoryDataset();
		int size = set.fieldSize();
		if (size == 1) {
			for (int i = 0; i < set.size(); i++) {
				if (vertical) {
					result.addValue(NumberParser.parseDouble(set.getCellValue(i, 0)), "", String.valueOf(i + 1));
				} else {
					result.addValue(NumberParser.parseDouble(set.getCellValue(i, 0)), String.valueOf(i + 1), "");
				}
			}
		} else if (size == 2) {
			for (int i = 0; i < set.size(); i++) {
				if (vertical) {
					result.addValue(NumberParser.parseDouble(set.getCellValue(i, 1)), "", String.valueOf(set.getCellValue(i, 0)));
				} else {
					result.addValue(NumberParser.parseDouble(set.getCellValue(i, 1)), String.valueOf(set.getCellValue(i, 0)), "");
				}
			}
		} else if (size > 2) {
			// if we have a category column, we use it to group, otherwise we treat
			// each line as one category with all columns as rows
			boolean grouped = false;
			// Grouped when field 0 repeats, e.g. rows 2020,A,5 and 2020,B,7 share 2020; the scan
			// stops at the first repeat.
			ArrayList arr = new ArrayList();
			for (int j = 0; j < set.size(); j++) {
				if (arr.contains(String.valueOf(set.getCellValue(j, 0)))) {
					grouped = true;
					break;
				}
				arr.add(String.valueOf(set.getCellValue(j, 0)));
			}
			// in doubt make it grouped if we have a non double value in the value column
			for (int j = 0; j < set.size(); j++) {
				// A non-empty field 1 that does not parse as a double also marks the data as
				// grouped, since field 1 then holds names rather than numbers.
				String value = String.valueOf(set.getCellValue(j, 1));
				if (value.length() > 0) {
					try {
						Double.parseDouble(value);
					} catch (Exception e) {
						grouped = true;
					}
				}
			}
			// Grouped data: field 2 is the value, and fields 0 and 1 are series and category,
			// swapped when vertical is false; with vertical the example above gives series 2020
			// with categories A and B.
			if (grouped) {
				for (int i = 0; i < set.size(); i++) {
					if (vertical) {
						result.addValue(NumberParser.parseDouble(set.getCellValue(i, 2)), String.valueOf(set.getCellValue(i, 0)), String.valueOf(set.getCellValue(i, 1)));
					} else {
						result.addValue(NumberParser.parseDouble(set.getCellValue(i, 2)), String.valueOf(set.getCellValue(i, 1)), String.valueOf(set.getCellValue(i, 0)));
					}
				}
			} else {
				// Ungrouped data: field 0 names the row and every later field becomes a series
				// named after the field, e.g. a row North,5,7 with fields sales and cost adds
				// sales=5 and cost=7 under category North.
				for (int i = 0; i < set.size(); i++) {
					// skip category attribute start counting at 1
					for (int j = 1; j < size; j++) {
						if (vertical) {
							result.addValue(NumberParser.parseDouble(set.getCellValue(i, j)), set.fieldAt(j).name, String.valueOf(set.getCellValue(i, 0)));
						} else {
							result.addValue(NumberParser.parseDouble(set.getCellValue(i, j)), String.valueOf(set.getCellValue(i, 0)), set.fieldAt(j).name);
						}
					}
				}
				// Labels taken from single fields no longer fit once several fields share the
				// value axis, so both are blanked.
				domainLabel = "";
				rangeLabel = "";
			}
		}
		return result;
	}

	/**
	 * One field: x is the row position from 1 and y the value. Two fields: x from field 0, y from
	 * field 1, in one unnamed series. Three or more: one series per distinct field 0 value in
	 * first-seen order, x from field 1 and y from field 2, with later fields ignored.
	 */
	private XYDataset createXYDataset(RowSet set) throws HgException {
		int size = set.fieldSize();
		XYSeriesCollection collection = new XYSeriesCollection();
		XYDataset result = collection;
		if (size == 1) {
			XYSeries series = new XYSeries("");
			for (int i = 0; i < set.size(); i++) {
				series.add(i + 1, NumberParser.parseDouble(set.getCellValue(i, 0)));
			}
			collection.addSeries(series);
			result = collection;
		} else if (size == 2) {
			XYSeries serie = new XYSeries("");
			for (int i = 0; i < set.size(); i++) {
				serie.add(NumberParser.parseDouble(set.getCellValue(i, 0)), NumberParser.parseDouble(set.getCellValue(i, 1)));
			}
			collection.addSeries(serie);
			result = collection;
		} else if (size >= 3) {
			XYSeries serie = null;
			Map map = new HashMap();
			for (int i = 0; i < set.size(); i++) {
				String name = (set.getCellValue(i, 0)).toString();
				if (!map.containsKey(name)) {
					serie = new XYSeries(name);
					collection.addSeries(serie);
					map.put(name, serie);
				} else {
					serie = (XYSeries) map.get(name);
				}
				serie.add(NumberParser.parseDouble(set.getCellValue(i, 1)), NumberParser.parseDouble(set.getCellValue(i, 2)));
			}
			result = collection;
		}
		return result;
	}

	/**
	 * One field gives x as the row position, y the value and size 1; two give x and y with size 1;
	 * three give x, y and size; four or more take the series name from field 0 and x, y and size
	 * from fields 1 to 3. With fewer than four fields all items share the unnamed series.
	 */
	private XYZDataset createBubbleDataset(RowSet set) throws HgException {
		XYZSeriesDataset result = new XYZSeriesDataset();
		int size = set.fieldSize();
		if (size == 1) {
			for (int i = 0; i < set.size(); i++) {
				result.addItem("", new Integer(i + 1), new Double(NumberParser.parseDouble(set.getCellValue(i, 0))), new Integer(1));
			}
		} else if (size == 2) {
			for (int i = 0; i < set.size(); i++) {
				result.addItem("", new Double(NumberParser.parseDouble(set.getCellValue(i, 0))), new Double(NumberParser.parseDouble(set.getCellValue(i, 1))), new Integer(1));
			}
		} else if (size == 3) {
			for (int i = 0; i < set.size(); i++) {
				result.addItem("", new Double(NumberParser.parseDouble(set.getCellValue(i, 0))), new Double(NumberParser.parseDouble(set.getCellValue(i, 1))), new Double(NumberParser.parseDouble(set.getCellValue(i, 2))));
			}
		} else if (size >= 4) {
			for (int i = 0; i < set.size(); i++) {
				result.addItem(set.getCellValue(i, 0).toString(), new Double(NumberParser.parseDouble(set.getCellValue(i, 1))), new Double(NumberParser.parseDouble(set.getCellValue(i, 2))), new Double(NumberParser.parseDouble(set.getCellValue(i, 3))));
			}
		}
		return result;
	}

}
