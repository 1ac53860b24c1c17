package codes.castled.gpexpansion.transfer;

import codes.castled.gpexpansion.GPExpansionPlugin;
import codes.castled.gpexpansion.gp.GPBridge;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Gives a claim away to another player from the claim-options GUI. The
 * current owner pays the configured transfer fee for the handover, unless
 * their perms grant {@code griefprevention.transferclaim.free} or
 * {@code griefprevention.transferclaim.others}. The fee is withdrawn before
 * the ownership change and refunded if the handover fails.
 */
public final class ClaimTransferService {

	/** Permission to transfer claims they own. */
	public static final String PERMISSION = "griefprevention.transferclaim";
	/** Staff bypass (owner need not be the sender). */
	public static final String STAFF_PERMISSION = "griefprevention.transferclaim.others";
	/** Transfer without paying the configured fee. */
	public static final String FREE_PERMISSION = "griefprevention.transferclaim.free";

	/** Whether this server can transfer claims. */
	public enum Availability { AVAILABLE, UNSUPPORTED, DISABLED }

	/** A reason a transfer can't start/finish, as a message key + replacements. */
	public record Problem(String messageKey, String... placeholders) {}

	private final GPExpansionPlugin plugin;
	private final GPBridge gp;

	public ClaimTransferService(GPExpansionPlugin plugin) {
		this.plugin = plugin;
		this.gp = new GPBridge();
	}

	public Availability availability() {
		// The bridge must be available and report GP3D; otherwise the server is unsupported
		// whatever the config says.
		if (!(gp.isAvailable() && gp.isGP3D())) {
			return Availability.UNSUPPORTED;
		}
		// An unknown transfer setting counts as unsupported.
		Boolean enabled = gp.getGpConfigBoolean("config_claims_transferClaimEnabled");
		if (enabled == null) {
			return Availability.UNSUPPORTED;
		}
		return enabled ? Availability.AVAILABLE : Availability.DISABLED;
	}

	public boolean isStaff(Player player) {
		return player.hasPermission(STAFF_PERMISSION);
	}

	/**
	 * The flat fee the sender pays: the {@code
	 * config_claims_transferClaimPrice} setting, free for staff and holders of
	 * {@link #FREE_PERMISSION}.
	 */
	public double fee(Player player) {
		if (isStaff(player) || player.hasPermission(FREE_PERMISSION)) {
			return 0D;
		}
		Double price = gp.getGpConfigDouble("config_claims_transferClaimPrice");
		// A missing price setting means free, and a negative price is clamped to 0.
		return price != null ? Math.max(0D, price) : 0D;
	}

	public String formatFee(double fee) {
		// A zero fee is shown with the "free" message rather than a formatted amount.
		return fee > 0D
				? plugin.getEconomyManager().formatMoney(fee)
				: plugin.getMessages().getRaw("claim.transfer-fee-free");
	}

	/** Everything that's wrong with this sender/claim pair, if anything. */
	public Optional<Problem> checkSender(Player sender, Object claim) {
		Availability availability = availability();
		if (availability == Availability.UNSUPPORTED) {
			return Optional.of(new Problem("claim.transfer-unavailable-fork"));
		}
		if (availability == Availability.DISABLED) {
			return Optional.of(new Problem("claim.transfer-unavailable-disabled"));
		}
		if (!sender.hasPermission(PERMISSION)) {
			return Optional.of(new Problem("general.no-permission"));
		}
		if (claim == null) {
			return Optional.of(new Problem("claim.transfer-claim-missing"));
		}
		// Only top-level claims can be transferred.
		if (gp.isSubdivision(claim)) {
			return Optional.of(new Problem("claim.transfer-top-level-only"));
		}
		// Staff may transfer any top-level claim, admin claims included. Everyone else must own
		// the claim, and it must not be an admin claim.
		if (isStaff(sender) || (!gp.isAdminClaim(claim) && gp.isOwner(claim, sender.getUniqueId()))) {
			return Optional.empty();
		}
		return Optional.of(new Problem("claim.transfer-not-owner"));
	}

	/** Everything that's wrong with this transfer, if anything. */
	public Optional<Problem> checkTransfer(Player sender, Object claim, OfflinePlayer recipient) {
		Optional<Problem> senderProblem = checkSender(sender, claim);
		if (senderProblem.isPresent()) {
			return senderProblem;
		}
		if (recipient == null) {
			// There is no name to show for an unresolved recipient, so "?" fills the placeholder.
			return Optional.of(new Problem("claim.transfer-player-not-found", "{player}", "?"));
		}
		String recipientName = displayName(recipient);
		UUID currentOwner = gp.getClaimOwner(claim);
		// A null owner never equals the recipient's id, so this only catches a hand-over to the
		// current owner.
		if (recipient.getUniqueId().equals(currentOwner)) {
			return Optional.of(new Problem("claim.transfer-self", "{player}", recipientName));
		}
		// Staff skip the block, claim-count and fee checks.
		if (isStaff(sender)) {
			return Optional.empty();
		}
		// The recipient has to have the blocks and the slots for the claim.
		int area = gp.getClaimAreaSafe(claim);
		int remaining = gp.getPlayerClaimStats(recipient.getUniqueId())
				.map(stats -> stats.remaining)
				.orElse(Integer.MAX_VALUE);
		// With an area of 400 and 150 blocks remaining, the message asks for 250 more blocks.
		if (area > remaining) {
			return Optional.of(new Problem("claim.transfer-needs-blocks",
					"{player}", recipientName, "{blocks}", String.valueOf(area - remaining)));
		}
		if (isRecipientAtClaimLimit(recipient)) {
			return Optional.of(new Problem("claim.transfer-at-limit", "{player}", recipientName));
		}
		double fee = fee(sender);
		if (fee > 0D) {
			if (!plugin.getEconomyManager().isEconomyAvailable()) {
				return Optional.of(new Problem("claim.transfer-no-economy"));
			}
			if (!plugin.getEconomyManager().hasMoney(sender, fee)) {
				return Optional.of(new Problem("claim.transfer-cannot-afford", "{fee}", formatFee(fee)));
			}
		}
		return Optional.empty();
	}

	/**
	 * Re-checks everything and hands the claim over. Messages the sender on
	 * failure; returns {@code true} only once the GUI should show the success UI.
	 */
	public boolean transfer(Player sender, Object claim, String claimId, OfflinePlayer recipient) {
		Optional<Problem> problem = checkTransfer(sender, claim, recipient);
		if (problem.isPresent()) {
			send(sender, problem.get());
			return false;
		}
		// The fee is worked out again at hand-over time and withdrawn before ownership changes, so
		// a failed withdrawal leaves the claim untouched.
		double fee = fee(sender);
		if (fee > 0D && !plugin.getEconomyManager().withdrawMoney(sender, fee)) {
			plugin.getMessages().send(sender, "claim.transfer-cannot-afford", "{fee}", formatFee(fee));
			return false;
		}
		UUID recipientId = recipient.getUniqueId();
		// Success needs both the bridge call to report success and a re-read showing the recipient
		// as owner; if either fails, the fee already taken is refunded below.
		boolean changed = gp.transferClaimOwner(claim, recipientId)
				&& recipientId.equals(gp.getClaimOwner(claim));
		if (!changed) {
			// Nothing moved — don't charge for it.
			if (fee > 0D) {
				plugin.getEconomyManager().depositMoney(sender, fee);
			}
			plugin.getMessages().send(sender, "claim.transfer-failed", "{id}", claimId);
			return false;
		}
		// Persist the new owner.
		gp.saveClaim(claim);
		String recipientName = displayName(recipient);
		if (fee > 0D) {
			plugin.getMessages().send(sender, "claim.transfer-gui-success-fee",
					"{id}", claimId, "{player}", recipientName, "{fee}", formatFee(fee));
		} else {
			plugin.getMessages().send(sender, "claim.transfer-gui-success",
					"{id}", claimId, "{player}", recipientName);
		}
		// Tell the recipient if they're online.
		Player online = recipient.getPlayer();
		if (online != null) {
			plugin.getMessages().send(online, "claim.transfer-received-from",
					"{id}", claimId, "{player}", sender.getName());
		}
		plugin.getLogger().info(sender.getName() + " gave claim " + claimId + " to " + recipientName
				+ (fee > 0D ? " for " + formatFee(fee) : "") + " via the claim options menu.");
		return true;
	}

	public void send(Player player, Problem problem) {
		plugin.getMessages().send(player, problem.messageKey(), problem.placeholders());
	}

	/**
	 * Resolves the typed name to a known player: the online player first,
	 * then offline players this server has seen before. An unknown name is
	 * simply not found.
	 */
	public OfflinePlayer resolveRecipient(String name) {
		if (name == null || name.isBlank()) {
			return null;
		}
		String trimmed = name.trim();
		Player online = Bukkit.getPlayerExact(trimmed);
		if (online != null) {
			return online;
		}
		// Paper can answer from its cache; invoked reflectively so other servers
		// fall through to the scan.
		try {
			// If the method is absent or fails, the exception is swallowed and the scan below
			// runs.
			Object cached = Bukkit.getServer().getClass()
					.getMethod("getOfflinePlayerIfCached", String.class)
					.invoke(Bukkit.getServer(), trimmed);
			if (cached instanceof OfflinePlayer offline) {
				return offline;
			}
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			// Not supported here — the known-players scan below is enough.
		}
		for (OfflinePlayer known : Bukkit.getOfflinePlayers()) {
			// Names are compared case-insensitively, and a known player with a null name never
			// matches.
			if (trimmed.equalsIgnoreCase(known.getName())) {
				return known;
			}
		}
		return null;
	}

	/** Best-effort display name for a player we may never have seen. */
	public static String displayName(OfflinePlayer player) {
		if (player == null) {
			return "?";
		}
		String name = player.getName();
		// Players with no known name show as the first 8 characters of their UUID string.
		return name != null ? name : player.getUniqueId().toString().substring(0, 8);
	}

	/**
	 * GP-side per-player claim cap. Uses GP's own check for online recipients
	 * when available, falling back to the base {@code maxClaimsPerPlayer}
	 * setting.
	 */
	private boolean isRecipientAtClaimLimit(OfflinePlayer recipient) {
		Player online = recipient.getPlayer();
		if (online != null) {
			Boolean atLimit = gp.isAtClaimCountLimit(online);
			// A null answer means the live check could not decide, so the config limit is used
			// instead.
			if (atLimit != null) {
				return atLimit;
			}
		}
		Integer limit = gp.getGpConfigInt("config_claims_maxClaimsPerPlayer");
		// A missing or non-positive limit means no cap.
		if (limit == null || limit <= 0) {
			return false;
		}
		// Only top-level claims count toward the cap. With a limit of 3, owning 3 already counts
		// as at the limit.
		long owned = gp.getClaimsFor(recipient.getUniqueId()).stream()
				.filter(claim -> !gp.isSubdivision(claim))
				.count();
		return owned >= limit;
	}
}
