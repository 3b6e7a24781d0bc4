// Run-time stand-in for a phone camera, which the MicroEmulator host lacks: the JSR-135 Player that
// the stand-in Manager gives for "capture://image" and "capture://video". Its VideoControl shows a
// viewfinder (an lcdui ImageItem with a generated picture: sky, sun, ground and a box, under
// viewfinder marks) and getSnapshot encodes the same picture without the marks (PNG, or JPEG for
// "encoding=jpeg"; "width=" and "height=" ask for a size, else 160x120). Each snapshot moves the box,
// so successive shots differ. Written from CameraCapture's calls; not packed into the MIDlet.
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

final class CapturePlayer extends StandInPlayer {

    /** The camera's own picture size. */
    static final int WIDTH = 160, HEIGHT = 120;

    private final String locator;
    private final Video video = new Video();
    private int shots;

    CapturePlayer(String locator) {
        this.locator = locator;
    }

    public String getContentType() {
        return locator.startsWith("capture://image") ? "image/png" : "video/x-capture";
    }

    public void setLoopCount(int count) {
    }

    public Control[] getControls() {
        realized();
        return new Control[] {video};
    }

    public Control getControl(String type) {
        realized();
        return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? video : null;
    }

    /** The scene as RGB pixels, w x h; with marks for the viewfinder. */
    private int[] picture(int w, int h, boolean marks) {
        int[] px = new int[w * h];
        int horizon = h * 2 / 3;
        int sunX = w * 3 / 4, sunY = h / 4, sunR = Math.max(2, h / 8);
        int boxW = Math.max(2, w / 6), boxH = Math.max(2, h / 4);
        int boxX = (w / 10 + shots * w / 5) % Math.max(1, w - boxW);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c;
                if (x >= boxX && x < boxX + boxW && y >= horizon - boxH && y < horizon) {
                    c = 0xc04020;
                } else if ((x - sunX) * (x - sunX) + (y - sunY) * (y - sunY) <= sunR * sunR) {
                    c = 0xffe040;
                } else if (y >= horizon) {
                    c = 0x2f7f2f + ((y - horizon) * 0x40 / Math.max(1, h - horizon) << 8);
                } else {
                    c = 0x3070d0 + (y * 0x60 / Math.max(1, horizon) * 0x010100);
                }
                px[y * w + x] = c;
            }
        }
        if (marks) {
            int arm = Math.max(3, Math.min(w, h) / 8);
            for (int i = 0; i < arm; i++) {
                int[][] points = {{4 + i, 4}, {4, 4 + i}, {w - 5 - i, 4}, {w - 5, 4 + i}, {4 + i, h - 5}, {4, h - 5 - i},
                    {w - 5 - i, h - 5}, {w - 5, h - 5 - i}, {w / 2 - arm / 2 + i, h / 2}, {w / 2, h / 2 - arm / 2 + i}};
                for (int[] p : points) {
                    if (p[0] >= 0 && p[0] < w && p[1] >= 0 && p[1] < h) {
                        px[p[1] * w + p[0]] = 0xffffff;
                    }
                }
            }
        }
        return px;
    }

    /** The camera's VideoControl: a viewfinder Item (USE_GUI_PRIMITIVE) and snapshots. */
    private final class Video implements VideoControl {
        private ImageItem item;
        private int width = WIDTH, height = HEIGHT;

        public Object initDisplayMode(int mode, Object arg) {
            if (item != null) {
                throw new IllegalStateException("display mode already set");
            }
            if (mode != 0 || (arg != null && !"javax.microedition.lcdui.Item".equals(arg))) {
                throw new IllegalArgumentException("only USE_GUI_PRIMITIVE with an lcdui Item");
            }
            item = new ImageItem(null, viewfinder(), ImageItem.LAYOUT_CENTER, "viewfinder");
            return item;
        }

        /** Full screen: the viewfinder takes the screen's width (4:3), else the camera's size. */
        public void setDisplayFullScreen(boolean fullScreen) throws MediaException {
            if (item == null) {
                throw new IllegalStateException("initDisplayMode not called");
            }
            width = fullScreen ? new Canvas() {
                protected void paint(Graphics g) {
                }
            }.getWidth() : WIDTH;
            height = fullScreen ? width * 3 / 4 : HEIGHT;
            item.setImage(viewfinder());
        }

        public int getDisplayWidth() {
            return width;
        }

        public int getDisplayHeight() {
            return height;
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            realized();
            String encoding = "png";
            int w = WIDTH, h = HEIGHT;
            String[] params = imageType == null ? new String[0] : imageType.split("&");
            for (String p : params) {
                String key = p.substring(0, Math.max(0, p.indexOf('='))).trim();
                String value = p.substring(p.indexOf('=') + 1).trim();
                if (key.equals("encoding")) {
                    encoding = value.toLowerCase();
                } else if (key.equals("width")) {
                    w = Integer.parseInt(value);
                } else if (key.equals("height")) {
                    h = Integer.parseInt(value);
                }
            }
            if (!encoding.equals("png") && !encoding.equals("jpeg") && !encoding.equals("jpg")) {
                throw new MediaException("unsupported snapshot encoding: " + encoding);
            }
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, w, h, picture(w, h, false), 0, w);
            shots++;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, encoding.equals("png") ? "png" : "jpg", out);
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            if (item != null) {
                item.setImage(viewfinder());
            }
            return out.toByteArray();
        }

        private Image viewfinder() {
            return Image.createRGBImage(picture(width, height, true), width, height, false);
        }
    }
}
