/*
 * Applies one named image effect to a picture, mostly by configuring a jhlabs filter and running
 * it from the source into a new ARGB image of the same size. The effect name picks the branch. The
 * param string carries that effect's numbers, as one value or a comma-separated list, and each
 * branch passes NumberParser a default for that value. Unknown names fall through to a placeholder
 * image.
 */
package com.obdatix.doc;

import com.talvezo.util.ColorParser;
import com.talvezo.util.NumberParser;
import com.jhlabs.image.ChromeFilter;
import com.jhlabs.image.CircleFilter;
import com.jhlabs.image.ContrastFilter;
import com.jhlabs.image.CrystallizeFilter;
import com.jhlabs.image.DissolveFilter;
import com.jhlabs.image.EmbossFilter;
import com.jhlabs.image.FeedbackFilter;
import com.jhlabs.image.FlipFilter;
import com.jhlabs.image.GaussianFilter;
import com.jhlabs.image.GlintFilter;
import com.jhlabs.image.GlowFilter;
import com.jhlabs.image.GrayscaleFilter;
import com.jhlabs.image.InvertFilter;
import com.jhlabs.image.KaleidoscopeFilter;
import com.jhlabs.image.LightFilter;
import com.jhlabs.image.LightFilter.DistantLight;
import com.jhlabs.image.MirrorFilter;
import com.jhlabs.image.OilFilter;
import com.jhlabs.image.PerspectiveFilter;
import com.jhlabs.image.QuantizeFilter;
import com.jhlabs.image.RippleFilter;
import com.jhlabs.image.ShadowFilter;
import com.jhlabs.image.SharpenFilter;
import com.jhlabs.image.TwirlFilter;
import com.jhlabs.image.WeaveFilter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * 图像过滤器,使用jhlabs完成
 */
public class ImageFilter {

	/**
	 * 处理图片，增加图片特效,完成所有导致图片变化的处理过程
	 * 
	 * @param buffer
	 *            要处理的图片
	 * @param filter
	 *            特效名称
	 * @param param
	 *            特效参数，不同的特效有不同的数量和意义
	 * @return 处理后的图片
	 */
	public static BufferedImage applyFilter(BufferedImage buffer, String filter,
			String param) {
		// Output shared by most branches; the light branch, the emboss branch with a colour, and
		// the fallback replace it with another image before it is returned.
		BufferedImage temp = new BufferedImage(buffer.getWidth(), buffer.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		if (filter.equals("gray")) {
			new GrayscaleFilter().filter(buffer, temp);
		} else if (filter.equals("fliph")) {
			new FlipFilter(FlipFilter.FLIP_H).filter(buffer, temp);
		} else if (filter.equals("flipv")) {
			new FlipFilter(FlipFilter.FLIP_V).filter(buffer, temp);
		} else if (filter.equals("perspective")) {
			// Maps the top edge onto its middle half and keeps the bottom edge full width; for
			// width 200 the top corners move to x 50 and x 150.
			new PerspectiveFilter(buffer.getWidth() / 4, 0, buffer.getWidth() * 3 / 4,
					0, buffer.getWidth(), buffer.getHeight(), 0,
					buffer.getHeight()).filter(buffer, temp);
		} else if (filter.equals("mirror")) {
			// The whole image is squeezed into the top two thirds; for height 300 it covers rows 0
			// to 200.
			temp.getGraphics().drawImage(buffer, 0, 0, buffer.getWidth(),
					(int) (buffer.getHeight() * 0.6666666666666666), null);
			BufferedImage temp2 = new BufferedImage(buffer.getWidth(),
					buffer.getHeight(), BufferedImage.TYPE_INT_ARGB);
			// temp2 holds the image shifted up by half its height, so its lower half sits at the
			// top before the mirror filter runs on it in place.
			temp2.getGraphics().drawImage(buffer, 0, -buffer.getHeight() / 2,  null);
			new MirrorFilter().filter(temp2, temp2);
			// The mirrored copy starts one third down with two thirds of the height, so for height
			// 300 it covers rows 100 to 300 and overlaps the squeezed original.
			temp.getGraphics().drawImage(temp2, 0,
					(int) (buffer.getHeight() * 0.3333333333333333), buffer.getWidth(),
					(int) (buffer.getHeight() * 0.6666666666666666), null);
		} else if (filter.equals("twirl")) {
			TwirlFilter twirl = new TwirlFilter();
			// Degrees to radians with 90 as the default, giving π/2; the twirl radius is half the
			// image height.
			twirl.setAngle((float) (Math.PI * NumberParser.parseInt(param,
					90) / 180));
			twirl.setRadius(buffer.getHeight() / 2);
			twirl.filter(buffer, temp);
		} else if (filter.equals("ripple")) {
			new RippleFilter().filter(buffer, temp);
		} else if (filter.equals("circle")) {
			CircleFilter cc = new CircleFilter();
			cc.setHeight(buffer.getHeight() - cc.getRadius());
			cc.setCentreY(1);
			cc.filter(buffer, temp);
		} else if (filter.equals("contrast")) {
			ContrastFilter cc = new ContrastFilter();
			// The value is taken modulo 101 and divided by 100, so 50 gives 0.5 and 150 gives
			// 0.49; glow, glint and dissolve scale theirs the same way.
			cc.setBrightness((float) (NumberParser.parseDouble(param, 50.0) % 101 / 100.0));
			cc.filter(buffer, temp);
		} else if (filter.equals("invert")) {
			new InvertFilter().filter(buffer, temp);
		} else if (filter.equals("glow")) {
			GlowFilter cc = new GlowFilter();
			cc.setAmount((float) (NumberParser.parseDouble(param, 50.0) % 101 / 100.0));
			cc.filter(buffer, temp);
		} else if (filter.equals("light")) {
			LightFilter cc = new LightFilter();
			// A 5-pixel white border is added on every side before lighting and cropped off
			// afterwards, so the result keeps the source size.
			int adds = 10;
			BufferedImage temp2 = new BufferedImage(buffer.getWidth() + adds,
					buffer.getHeight() + adds, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = (Graphics2D) temp2.getGraphics();
			g2.setColor(Color.WHITE);
			g2.fillRect(0, 0, temp2.getWidth(), temp2.getHeight());
			g2.drawImage(buffer, null, adds / 2, adds / 2);
			g2.dispose();
			BufferedImage temp3 = new BufferedImage(temp2.getWidth(), temp2
					.getHeight(), BufferedImage.TYPE_INT_ARGB);
			// Only the first light in the filter's list is changed; its elevation is param degrees
			// in radians, 150 by default.
			DistantLight dl = (DistantLight) cc.getLights().get(0);
			dl
					.setElevation((float) (Math.PI
							* NumberParser.parseDouble(param, 150.0) / 180));
			cc.filter(temp2, temp3);
			// getSubimage shares temp3's pixel data rather than copying it.
			temp = temp3.getSubimage(adds / 2, adds / 2, buffer.getWidth(), buffer
					.getHeight());
		} else if (filter.equals("glint")) {
			GlintFilter gf = new GlintFilter();
			gf.setThreshold((float) (NumberParser.parseDouble(param,
					80.0) % 101 / 100.0));
			gf.setAmount(1);
			gf.setLength(25);
			gf.setBlur(0);
			gf.filter(buffer, temp);
		} else if (filter.equals("shadow")) {
			// The shadow is cast from a copy with a white background; param is distance, angle in
			// degrees and radius, e.g. "8,45,3", with 5, 315 and 5 for missing parts.
			BufferedImage ri = ImageUtil.fillBackground(buffer, Color.WHITE);
			String[] datas = param.split(",");
			ShadowFilter sf = new ShadowFilter();
			sf.setDistance((float) NumberParser.parseDouble(datas[0], 5.0));
			sf.setAngle((float) (Math.PI * NumberParser
					.parseDouble(datas.length > 1 ? datas[1] : "", 315.0) / 180));
			sf.setRadius((float) NumberParser.parseDouble(datas.length > 2 ? datas[2]
					: "", 5.0));
			sf.filter(ri, temp);
		} else if (filter.equals("blur")) {
			GaussianFilter gf = new GaussianFilter((float) NumberParser
					.parseDouble(param, 5.0));
			gf.filter(buffer, temp);
		} else if (filter.equals("sharpen")) {
			new SharpenFilter().filter(buffer, temp);
		} else if (filter.equals("emboss")) {
			// param is the azimuth in degrees, -90 by default, optionally followed by a comma and
			// a colour.
			String[] datas = param.split(",");
			EmbossFilter gf = new EmbossFilter();
			gf.setBumpHeight(1);
			gf.setAzimuth((float) (Math.PI * NumberParser
					.parseDouble(datas[0], -90.0) / 180));
			gf.filter(buffer, temp);
			if (datas.length > 1) {
				// 255 / 2 is integer division, so the grey is (127, 127, 127); pixels of that
				// colour get the parsed colour, which falls back to the same grey.
				temp = ImageUtil.replaceColor(temp, new Color(255 / 2, 255 / 2,
						255 / 2), ColorParser.parse(datas[1], new Color(
						255 / 2, 255 / 2, 255 / 2)));
			}
		} else if (filter.equals("kaleidoscope")) {
			new KaleidoscopeFilter().filter(buffer, temp);
		} else if (filter.equals("feedback")) {
			FeedbackFilter gf = new FeedbackFilter();
			gf.setZoom(-0.5f);
			gf.setIterations(3);
			gf.filter(buffer, temp);
		} else if (filter.equals("chrome")) {
			new ChromeFilter().filter(buffer, temp);
		} else if (filter.equals("weave")) {
			new WeaveFilter().filter(buffer, temp);
		} else if (filter.equals("crystallize")) {
			new CrystallizeFilter().filter(buffer, temp);
		} else if (filter.equals("oil")) {
			new OilFilter().filter(buffer, temp);
		} else if (filter.equals("dissolve")) {
			DissolveFilter df = new DissolveFilter();
			df.setDensity((float) (NumberParser
					.parseDouble(param, 80.0) % 101 / 100.0));
			df.filter(buffer, temp);
		} else if (filter.equals("quantize")) {
			QuantizeFilter df = new QuantizeFilter();
			// param is the colour count, 256 by default.
			df.setNumColors(NumberParser.parseInt(param, 256));
			df.filter(buffer, temp);
		} else {
			temp = ImageFilters.drawPlaceholder(buffer, filter);
		}
		return temp;
	}
}
