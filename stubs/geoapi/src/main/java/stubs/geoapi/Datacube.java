/*
 * Geo API stand-in (stubs/geoapi), a test replacement for the cloud geo-data service, not the real
 * service: its datacube answers (WMS/WPS requests). The layers come from layers.properties; every
 * value is computed from the request by the layer's formula, so every answer depends on it.
 */
package stubs.geoapi;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

final class Datacube {

    /** One layer of layers.properties. */
    static final class Layer {
        final String id;
        final Properties p;
        final double[] bbox, range, coef, elevations;
        final String[] dates;

        Layer(String id, Properties p) {
            this.id = id;
            this.p = p;
            bbox = numbers(get("bbox"));
            range = numbers(get("scaleRange"));
            coef = numbers(get("value"));
            elevations = numbers(get("elevations"));
            dates = get("dates").split(",");
        }

        String get(String key) {
            return p.getProperty(id + "." + key);
        }

        /** Index of the time step of an ISO time; the nearest (last) one when none is given. */
        int day(String time) {
            if (time == null || time.isEmpty()) {
                return dates.length - 1;
            }
            int day = Arrays.asList(dates).indexOf(time.substring(0, Math.min(10, time.length())));
            if (day < 0) {
                throw new IllegalArgumentException("no data at TIME " + time);
            }
            return day;
        }

        String iso(int day) {
            return dates[day] + "T00:00:00.000Z";
        }

        /** The layer's value; NaN outside its bounding box. */
        double value(double lat, double lon, int day, double elevation) {
            if (lon < bbox[0] || lat < bbox[1] || lon > bbox[2] || lat > bbox[3]) {
                return Double.NaN;
            }
            return coef[0] + coef[1] * lat + coef[2] * lon + coef[3] * day + coef[4] * elevation;
        }

        Color color(double value, String palette) {
            if (Double.isNaN(value)) {
                return new Color(0, 0, 0, 0);
            }
            float t = (float) Math.max(0, Math.min(1, (value - range[0]) / (range[1] - range[0])));
            return "greyscale".equals(palette) ? new Color(t, t, t) : Color.getHSBColor((1 - t) * 0.66f, 1, 1);
        }

        String metadata() {
            // year → month (from 1) → days
            Map<String, Map<String, List<String>>> days = new LinkedHashMap<String, Map<String, List<String>>>();
            for (String date : dates) {
                String[] ymd = date.split("-");
                days.computeIfAbsent(ymd[0], k -> new LinkedHashMap<String, List<String>>())
                        .computeIfAbsent(String.valueOf(Integer.parseInt(ymd[1])), k -> new ArrayList<String>())
                        .add(String.valueOf(Integer.parseInt(ymd[2])));
            }
            StringBuilder datesWithData = new StringBuilder();
            for (Map.Entry<String, Map<String, List<String>>> year : days.entrySet()) {
                StringBuilder months = new StringBuilder();
                for (Map.Entry<String, List<String>> month : year.getValue().entrySet()) {
                    months.append(months.length() == 0 ? "" : ",").append(Json.q(month.getKey())).append(":[")
                            .append(String.join(",", month.getValue())).append("]");
                }
                datesWithData.append(datesWithData.length() == 0 ? "" : ",").append(Json.q(year.getKey())).append(":{").append(months).append("}");
            }
            return "{\"layer\":" + Json.q(id) + ",\"units\":" + Json.q(get("units"))
                    + ",\"bbox\":[" + get("bbox") + "],\"scaleRange\":[" + get("scaleRange") + "]"
                    + ",\"numColorBands\":" + get("numColorBands")
                    + ",\"defaultPalette\":" + Json.q(get("palettes").split(",")[0])
                    + ",\"palettes\":" + Json.list(get("palettes")) + ",\"logScaling\":" + get("logScaling")
                    + ",\"supportedStyles\":" + Json.list(get("styles"))
                    + ",\"nearestTimeIso\":" + Json.q(iso(dates.length - 1))
                    + ",\"datesWithData\":{" + datesWithData + "}"
                    + ",\"zaxis\":{\"units\":\"m\",\"positive\":false,\"values\":[" + get("elevations") + "]}}";
        }
    }

    private final Properties properties = new Properties();
    private final Map<String, Layer> layers = new LinkedHashMap<String, Layer>();

    Datacube() throws IOException {
        try (InputStream in = Datacube.class.getResourceAsStream("layers.properties")) {
            properties.load(in);
        }
        for (String id : properties.getProperty("layers").split(",")) {
            layers.put(id, new Layer(id, properties));
        }
    }

    /** The layer of an id in any of the callers' forms: "demo/temp", "ddl.demo.temp", "demo.temp". */
    Layer layer(String id) {
        String key = id == null ? "" : id.replaceFirst("^ddl\\.", "");
        Layer layer = layers.get(key.contains("/") ? key : key.replaceFirst("\\.", "/"));
        if (layer == null) {
            throw new IllegalArgumentException("unknown layer " + id);
        }
        return layer;
    }

    /** The answer to a WMS/WPS request; q holds its parameters, names in any case. */
    GeoApiStandIn.Answer wms(Map<String, String> q, String accept) throws IOException {
        String request = q.getOrDefault("REQUEST", "");
        Layer layer = layer(first(q, "LAYERS", "LAYER", "QUERY_LAYERS", "LAYERNAME"));
        if (request.equalsIgnoreCase("GetMetadata")) {
            return GeoApiStandIn.Answer.json(layer.metadata());
        }
        String format = q.getOrDefault("INFO_FORMAT", q.getOrDefault("FORMAT", "")) + " " + accept;
        boolean image = format.contains("image/") && !format.startsWith("text/");
        int day = layer.day(q.get("TIME"));
        double elevation = Double.parseDouble(q.getOrDefault("ELEVATION", "0"));
        String palette = palette(layer, q);
        switch (request.toLowerCase(Locale.ROOT)) {
            case "getmap":
            case "getmosaic":
                // Any FORMAT containing "tif" gives TIFF, and every other format gives PNG. A WMS
                // server instead answers a format it does not offer with an InvalidFormat
                // exception.
                return image(map(layer, q, day, elevation, palette), format.contains("tif") ? "tiff" : "png");
            case "getlegendgraphic": {
                BufferedImage legend = new BufferedImage(20, 100, BufferedImage.TYPE_INT_ARGB);
                for (int y = 0; y < 100; y++) {
                    double v = layer.range[1] - (layer.range[1] - layer.range[0]) * y / 99;
                    for (int x = 0; x < 20; x++) {
                        legend.setRGB(x, y, layer.color(v, palette).getRGB());
                    }
                }
                return image(legend, "png");
            }
            case "getfeatureinfo": {
                double[] box = numbers(q.get("BBOX"));
                double lon = box[0] + (box[2] - box[0]) * Double.parseDouble(first(q, "I", "X")) / Double.parseDouble(q.get("WIDTH"));
                double lat = box[3] - (box[3] - box[1]) * Double.parseDouble(first(q, "J", "Y")) / Double.parseDouble(q.get("HEIGHT"));
                double v = layer.value(lat, lon, day, elevation);
                if (format.contains("xml")) {
                    return new GeoApiStandIn.Answer(200, "text/xml", ("<FeatureInfoResponse><FeatureInfo><layer>" + layer.id
                            + "</layer><longitude>" + lon + "</longitude><latitude>" + lat + "</latitude><time>" + layer.iso(day)
                            + "</time><value>" + (Double.isNaN(v) ? "none" : String.valueOf(v)) + "</value></FeatureInfo></FeatureInfoResponse>").getBytes("UTF-8"));
                }
                return GeoApiStandIn.Answer.json("{\"type\":\"FeatureInfo\",\"layer\":" + Json.q(layer.id) + ",\"longitude\":" + lon
                        + ",\"latitude\":" + lat + ",\"time\":" + Json.q(layer.iso(day)) + ",\"value\":" + Json.n(v) + "}");
            }
            case "gettransect": {
                List<double[]> points = lonLats(q.get("LINESTRING"));
                double[] values = new double[points.size()];
                StringBuilder json = new StringBuilder();
                for (int i = 0; i < values.length; i++) {
                    double[] p = points.get(i);
                    values[i] = layer.value(p[1], p[0], day, elevation);
                    json.append(i == 0 ? "" : ",").append("{\"longitude\":").append(p[0]).append(",\"latitude\":").append(p[1])
                            .append(",\"value\":").append(Json.n(values[i])).append("}");
                }
                String kind = q.get("RETURN");
                if (kind != null) {
                    return image ? image(chart(layer, histogram(layer, values), palette), "png") : GeoApiStandIn.Answer.json(area(layer, values, kind, json));
                }
                return image ? image(chart(layer, values, palette), "png") : GeoApiStandIn.Answer.json("{\"type\":\"transect\",\"layer\":"
                        + Json.q(layer.id) + ",\"time\":" + Json.q(layer.iso(day)) + ",\"units\":" + Json.q(layer.get("units"))
                        + ",\"points\":[" + json + "]}");
            }
            case "getverticalprofile": {
                double[] p = lonLats(q.get("POINT")).get(0);
                double[] values = new double[layer.elevations.length];
                StringBuilder data = new StringBuilder();
                for (int i = 0; i < values.length; i++) {
                    values[i] = layer.value(p[1], p[0], day, layer.elevations[i]);
                    data.append(i == 0 ? "" : ",").append("{\"height\":\"").append(layer.elevations[i]).append("\",\"value\":\"")
                            .append(values[i]).append("\"}");
                }
                return image ? image(chart(layer, values, palette), "png") : GeoApiStandIn.Answer.json("{\"type\":\"verticalprofile\","
                        + "\"verticalprofile\":{\"dataset\":" + Json.q(layer.id) + ",\"time\":" + Json.q(layer.iso(day))
                        + ",\"point\":{\"coordinates\":[" + p[1] + "," + p[0] + "],\"variable\":[{\"name\":" + Json.q(layer.id)
                        + ",\"units\":" + Json.q(layer.get("units")) + "}],\"data\":[" + data + "]}}}");
            }
            case "getpoint": {
                double[] p = lonLats(q.get("POINT")).get(0);
                double[] values = new double[layer.dates.length];
                StringBuilder data = new StringBuilder();
                for (int i = 0; i < values.length; i++) {
                    values[i] = layer.value(p[1], p[0], i, elevation);
                    data.append(i == 0 ? "" : ",").append("{\"time\":").append(Json.q(layer.iso(i))).append(",\"value\":")
                            .append(Json.n(values[i])).append("}");
                }
                return image ? image(chart(layer, values, palette), "png") : GeoApiStandIn.Answer.json("{\"type\":\"timeseries\","
                        + "\"layer\":" + Json.q(layer.id) + ",\"longitude\":" + p[0] + ",\"latitude\":" + p[1]
                        + ",\"units\":" + Json.q(layer.get("units")) + ",\"data\":[" + data + "]}");
            }
            case "getpointprofile": {
                double[] p = lonLats(q.get("POINT")).get(0);
                double v = layer.value(p[1], p[0], day, elevation);
                if (Double.isNaN(v)) {
                    throw new IllegalArgumentException("POINT " + q.get("POINT") + " is outside the layer");
                }
                // the 1-degree grid cell of the point within the layer's bounding box
                return GeoApiStandIn.Answer.json("{\"type\":\"PointProfile\",\"latitude\":" + p[1] + ",\"longitude\":" + p[0]
                        + ",\"features\":[{\"layer\":" + Json.q(layer.id) + ",\"id\":" + Json.q(layer.id) + ",\"time\":"
                        + Json.q(layer.iso(day)) + ",\"value\":\"" + v + "\",\"property\":{\"iIndex\":"
                        + (int) Math.floor(p[0] - layer.bbox[0]) + ",\"jIndex\":" + (int) Math.floor(p[1] - layer.bbox[1]) + "}}]}");
            }
            default:
                throw new IllegalArgumentException("unknown REQUEST " + request);
        }
    }

    /** A small WMS capabilities document of the layer, as an OPeNDAP dataset's wms.xml. */
    String capabilities(Layer layer) {
        return "<?xml version=\"1.0\"?><WMT_MS_Capabilities version=\"1.1.1\"><Capability><Layer><Name>" + layer.id
                + "</Name><Title>" + layer.id + "</Title><SRS>EPSG:4326</SRS><LatLonBoundingBox minx=\"" + layer.bbox[0]
                + "\" miny=\"" + layer.bbox[1] + "\" maxx=\"" + layer.bbox[2] + "\" maxy=\"" + layer.bbox[3]
                + "\"/><Dimension name=\"time\" units=\"ISO8601\">" + layer.get("dates")
                + "</Dimension></Layer></Capability></WMT_MS_Capabilities>";
    }

    private static String palette(Layer layer, Map<String, String> q) {
        String styles = q.getOrDefault("STYLES", "");
        String palette = q.getOrDefault("PALETTE", styles.contains("/") ? styles.substring(styles.indexOf('/') + 1) : "");
        return palette.isEmpty() ? layer.get("palettes").split(",")[0] : palette;
    }

    private static BufferedImage map(Layer layer, Map<String, String> q, int day, double elevation, String palette) {
        int width = Integer.parseInt(q.getOrDefault("WIDTH", "256")), height = Integer.parseInt(q.getOrDefault("HEIGHT", "256"));
        double[] box = numbers(q.get("BBOX"));
        // Any SRS or CRS that does not end in 3857 is read as plain degrees. A WMS server instead
        // rejects a CRS it does not offer with an InvalidCRS exception, which is InvalidSRS in
        // 1.1.1.
        boolean metres = first(q, "SRS", "CRS").endsWith("3857");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            double lat = box[3] - (box[3] - box[1]) * (y + 0.5) / height;
            for (int x = 0; x < width; x++) {
                double lon = box[0] + (box[2] - box[0]) * (x + 0.5) / width;
                double v = metres ? layer.value(Math.toDegrees(Math.atan(Math.sinh(lat / 20037508.34789244 * Math.PI))),
                        lon / 20037508.34789244 * 180, day, elevation) : layer.value(lat, lon, day, elevation);
                image.setRGB(x, y, layer.color(v, palette).getRGB());
            }
        }
        return image;
    }

    /** A bar a value, as high as the value is in the layer's scale range. */
    private static BufferedImage chart(Layer layer, double[] values, String palette) {
        BufferedImage image = new BufferedImage(Math.max(1, values.length) * 10, 100, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < values.length; i++) {
            double t = (values[i] - layer.range[0]) / (layer.range[1] - layer.range[0]);
            int top = 100 - (int) Math.round(100 * Math.max(0, Math.min(1, t)));
            for (int y = top; y < 100; y++) {
                for (int x = i * 10; x < i * 10 + 9; x++) {
                    image.setRGB(x, y, layer.color(values[i], palette).getRGB());
                }
            }
        }
        return image;
    }

    /** How many values fall in each of ten classes of the scale range. */
    private static double[] histogram(Layer layer, double[] values) {
        double[] counts = new double[10];
        for (double v : values) {
            if (!Double.isNaN(v)) {
                counts[(int) Math.max(0, Math.min(9, 10 * (v - layer.range[0]) / (layer.range[1] - layer.range[0])))]++;
            }
        }
        return counts;
    }

    private static String area(Layer layer, double[] values, String kind, StringBuilder points) {
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY, sum = 0;
        int count = 0;
        for (double v : values) {
            if (!Double.isNaN(v)) {
                min = Math.min(min, v);
                max = Math.max(max, v);
                sum += v;
                count++;
            }
        }
        double[] counts = histogram(layer, values);
        StringBuilder classes = new StringBuilder();
        double step = (layer.range[1] - layer.range[0]) / 10;
        for (int i = 0; i < 10; i++) {
            classes.append(i == 0 ? "" : ",").append("{\"min\":").append(layer.range[0] + i * step).append(",\"max\":")
                    .append(layer.range[0] + (i + 1) * step).append(",\"count\":").append((int) counts[i]).append("}");
        }
        String aggregate = "\"aggregate\":{\"count\":" + count + ",\"min\":" + Json.n(count == 0 ? Double.NaN : min)
                + ",\"max\":" + Json.n(count == 0 ? Double.NaN : max) + ",\"sum\":" + sum
                + ",\"mean\":" + Json.n(count == 0 ? Double.NaN : sum / count) + "}";
        String histogram = "\"histogram\":[" + classes + "]";
        String body;
        switch (kind.toLowerCase(Locale.ROOT)) {
            case "aggregate":
                body = aggregate;
                break;
            case "histogram":
                body = histogram;
                break;
            case "all":
                body = aggregate + "," + histogram + ",\"points\":[" + points + "]";
                break;
            default:
                throw new IllegalArgumentException("unknown return " + kind);
        }
        return "{\"type\":\"area\",\"layer\":" + Json.q(layer.id) + ",\"units\":" + Json.q(layer.get("units")) + "," + body + "}";
    }

    private static GeoApiStandIn.Answer image(BufferedImage image, String type) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (type.equals("tiff")) {
            // TIFF keeps no alpha here: a plain RGB copy
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(image, 0, 0, null);
            image = rgb;
        }
        ImageIO.write(image, type, out);
        return new GeoApiStandIn.Answer(200, "image/" + type, out.toByteArray());
    }

    private static String first(Map<String, String> q, String... names) {
        for (String name : names) {
            if (q.get(name) != null) {
                return q.get(name);
            }
        }
        return "";
    }

    static double[] numbers(String text) {
        String[] parts = text.replaceAll("[\\[\\]\"]", "").split(",");
        double[] numbers = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Double.parseDouble(parts[i].trim());
        }
        return numbers;
    }

    /** The "lon lat,lon lat,…" points of a LINESTRING or POINT parameter. */
    private static List<double[]> lonLats(String text) {
        List<double[]> points = new ArrayList<double[]>();
        for (String pair : text.split(",")) {
            if (!pair.trim().isEmpty()) {
                String[] lonLat = pair.trim().split("\\s+");
                points.add(new double[]{Double.parseDouble(lonLat[0]), Double.parseDouble(lonLat[1])});
            }
        }
        if (points.isEmpty()) {
            throw new IllegalArgumentException("no points in " + text);
        }
        return points;
    }
}
