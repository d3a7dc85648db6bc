package stubserver;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Everything the stub server holds, in memory: devices, sessions (tokens), users with their
 * consents and check-ins, events, photos with their votes, flags, messages and the images it
 * serves. Filled from the class-path resource stubserver/seed.json at start; the seed users'
 * photos and all event and ad images are drawn here with javax.imageio. Fields are public
 * so that tests can read what the server holds; lock on the State while reading it.
 */
public class State {

    public static class Device {
        public long id;
        public String devtype, instid, regid;
    }

    /** A token: of a device alone (user null) or of a user signed in on that device. */
    public static class Session {
        public String token;
        public long device;
        public Long user;
    }

    public static class User {
        public long id;
        public String fullName, nickName, email, password, dob, country;
        /** "google:TOKEN" or "facebook:TOKEN" for a person known through a social login. */
        public String social;
        /** Declaration of consent (GDPR) given, at registration or through the consent call. */
        public boolean consented;
        public Set<Long> eventConsents = new HashSet<>();
        public Set<Long> checkins = new HashSet<>();
    }

    public static class Color4 {
        public int a, r, g, b;
    }

    public static class Ad {
        public String message, bannerText;
        public Color4 bannerColor, textColor;
        public long campId;
        public int template;
    }

    public static class Event {
        public long id;
        public String code, name, subtitle;
        /** HTML of the details page, or null when the event has none. */
        public String details;
        /** Whether checking in needs the event's own consent. */
        public boolean consent;
        public int[] color;
        public Ad ad;
    }

    public static class Photo {
        public long id, owner, event, campaign, created;
        public boolean committed, deleted;
        public byte[] image, tn;
        /** User id to +1 (upvote) or -1 (downvote). */
        public Map<Long, Integer> votes = new HashMap<>();

        public int upvotes() {
            return (int) votes.values().stream().filter(v -> v > 0).count();
        }
    }

    public static class Flag {
        public long user, photo;
        public int reason;
    }

    public static class Message {
        public long id;
        public String title, body;
    }

    private static class SeedPhoto {
        long event;
        List<String> voters = new ArrayList<>();
    }

    private static class SeedUser extends User {
        List<SeedPhoto> photos = new ArrayList<>();
    }

    private static class Seed {
        List<Event> events;
        List<Message> messages;
        List<SeedUser> users;
    }

    public final Map<Long, Device> devices = new TreeMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    public final Map<Long, User> users = new TreeMap<>();
    public final List<Event> events = new ArrayList<>();
    public final Map<Long, Photo> photos = new TreeMap<>();
    public final List<Flag> flags = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    /** Served under img/NAME. */
    public final Map<String, byte[]> images = new LinkedHashMap<>();
    private long nextId = 1;

    State() {
        System.setProperty("java.awt.headless", "true");
        Seed seed;
        try (Reader in = new InputStreamReader(State.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(in, Seed.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        events.addAll(seed.events);
        messages.addAll(seed.messages);
        for (Event event : events) {
            Color color = new Color(event.color[0], event.color[1], event.color[2]);
            images.put("event-" + event.id + ".png", picture("png", 320, 200, color, (int) event.id));
            images.put("ad-" + event.id + ".png", picture("png", 120, 60, color.darker(), 1));
            images.put("org-" + event.id + ".png", picture("png", 60, 60, Color.WHITE, 2));
        }
        for (SeedUser seedUser : seed.users) {
            User user = addUser(new User());
            user.fullName = seedUser.fullName;
            user.nickName = seedUser.nickName;
            user.email = seedUser.email;
            user.password = seedUser.password;
            user.dob = seedUser.dob;
            user.country = seedUser.country;
            user.consented = true;
        }
        for (SeedUser seedUser : seed.users) {
            for (SeedPhoto seedPhoto : seedUser.photos) {
                Color color = Color.getHSBColor(nextId * 0.17f, 0.6f, 0.9f);
                Photo photo = addPhoto(userByEmail(seedUser.email).id, seedPhoto.event, 0,
                        picture("jpg", 640, 480, color, (int) nextId));
                photo.committed = true;
                for (String voter : seedPhoto.voters) {
                    photo.votes.put(userByEmail(voter).id, 1);
                }
            }
        }
    }

    long newId() {
        return nextId++;
    }

    User addUser(User user) {
        user.id = newId();
        users.put(user.id, user);
        return user;
    }

    Photo addPhoto(long owner, long event, long campaign, byte[] jpeg) {
        Photo photo = new Photo();
        photo.id = newId();
        photo.owner = owner;
        photo.event = event;
        photo.campaign = campaign;
        photo.created = System.currentTimeMillis();
        photo.image = jpeg;
        photo.tn = thumbnail(jpeg);
        photos.put(photo.id, photo);
        return photo;
    }

    public User userByEmail(String email) {
        return users.values().stream().filter(u -> u.email != null && u.email.equalsIgnoreCase(email))
                .findFirst().orElse(null);
    }

    public Event event(long id) {
        return events.stream().filter(e -> e.id == id).findFirst().orElse(null);
    }

    /** A plain picture: a filled background with a lighter disc placed by the variant. */
    static byte[] picture(String format, int width, int height, Color color, int variant) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(color.brighter().brighter());
        int size = Math.min(width, height) / 2;
        g.fillOval((variant * 37) % (width - size), (variant * 23) % (height - size), size, size);
        g.dispose();
        return write(img, format);
    }

    /** A JPEG at most 200 pixels wide; the same bytes when they are no image or already small. */
    static byte[] thumbnail(byte[] jpeg) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(jpeg));
            if (src == null || src.getWidth() <= 200) {
                return jpeg;
            }
            int height = Math.max(1, src.getHeight() * 200 / src.getWidth());
            BufferedImage tn = new BufferedImage(200, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = tn.createGraphics();
            g.drawImage(src, 0, 0, 200, height, null);
            g.dispose();
            return write(tn, "jpg");
        } catch (IOException | RuntimeException e) {
            return jpeg;
        }
    }

    private static byte[] write(BufferedImage img, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
