/**
 * Repeating launch point for projectiles.
 */
public final class Launcher extends GameObject {
    /**
     * Followed object; the launcher copies its position and height on each update.
     */
    private GameObject target;
    private int xOffset;
    private int yOffset;
    private byte period;
    private byte countdown;
    /**
     * -1 never expires; otherwise it counts down on each unpaused update.
     */
    private int lifetime;
    private GameObject template;
    private boolean randomSpread;
    public boolean expired;
    public boolean paused;
    private int targetSize;

    public Launcher(GameObject target, int sizeX, int sizeY, int xOffset, int yOffset, int period, int lifetime,
            GameObject template) {
        super((byte) -1, (byte) -1, sizeX, sizeY);
        this.target = target;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        // The first launch comes after period updates, then one every period.
        countdown = this.period = (byte) period;
        this.lifetime = lifetime;
        this.template = template;
        randomSpread = true;
        if (Device.launchers != null)
            Device.launchers.addElement(this);
    }

    public final void update() {
        int spawnX;
        int spawnY;
        // Paused launchers skip the lifetime countdown as well.
        if (paused)
            return;
        if (lifetime != -1) {
            lifetime--;
            // expired is only a flag; this update keeps launching.
            if (lifetime <= 0)
                expired = true;
        }
        super.move();
        if (target != null) {
            posX = target.posX;
            posY = target.posY;
            if (target instanceof PlayerStats)
                targetSize = ((PlayerStats) target).altitude;
            else if (target instanceof Unit)
                targetSize = ((Unit) target).liftAccum;
        }
        countdown--;
        if (countdown <= 0) {
            spawnX = posX / 10 + xOffset;
            // Raised by the target height in tenths: altitude for PlayerStats, liftAccum for Unit.
            spawnY = posY / 10 - targetSize / 10 + yOffset;
            if (template != null && template instanceof Projectile) {
                Projectile proj = (Projectile) template;
                int travel = proj.travelTime;
                int vx = proj.velX;
                int vy = proj.velY;
                if (randomSpread && travel >= 4)
                    travel -= GameConfig.random.nextInt(travel / 2);
                if (Math.abs(vx) > 2) {
                    // A horizontal speed above 2 is replaced by the difference of two draws in
                    // 0..r, so vx 3 gives -3 to 3, most often 0.
                    int r = Math.abs(vx);
                    vx = GameConfig.random.nextInt(r + 1) - GameConfig.random.nextInt(r + 1);
                }
                // A new projectile with the template's kind, sheet and vy; it registers itself.
                new Projectile(proj.kind, proj.anim.sheet, travel, spawnX, spawnY, vx, vy);
            }
            countdown = period;
        }
    }
}
