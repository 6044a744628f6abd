/*
 * Intercepts quest pop-ups as they are added. onToast reads the StoryToast's title, description
 * and tone and cancels the original. It then offers a tinted notice to UltraNotices, falling back
 * to a DmzNoticeToast when that returns false. colour and seal turn the tone name and the title's
 * translation key into the accent and seal. preview queues sample StoryToasts of each kind for
 * trying the look.
 */
package com.cysator.client.dmzlook;

import com.cysator.client.notify.UltraNotices;
import com.cysator.client.ui.UltraUi;
import com.dragonminez.client.gui.quest.StoryToast;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ToastAddEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces the quest pop-ups with DMZ-styled notices: handed to UltraNotices first, and
 * shown as a DmzNoticeToast when it does not take them.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "cysator")
public final class DmzNotices {

	private static final int INFO = 0x58B3FF;
	private static final int PROGRESS = 0x7E8BFF;
	private static final int FAILURE = 0xFF6D6D;
	private static final int SUCCESS = 0x4CDB8D;

	private DmzNotices() {}

	@SubscribeEvent
	public static void onToast(ToastAddEvent event) {
		Toast toast = event.getToast();
		// Other toasts, and all toasts while the look is off, pass through untouched.
		if (!(toast instanceof StoryToast) || !DmzLook.on()) return;
		try {
			Object title = DmzLook.peek(toast, "title");
			Object description = DmzLook.peek(toast, "description");
			Object tone = DmzLook.peek(toast, "tone");
			// Without a Component title nothing is cancelled, so the original pop-up shows.
			if (!(title instanceof Component)) return;
			// A missing or non-enum tone counts as INFO, and a missing description becomes an
			// empty component.
			String toneName = tone instanceof Enum<?> t ? t.name() : "INFO";
			Component head = (Component) title;
			Component words = description instanceof Component d ? d : Component.m_237119_();
			// The original is cancelled before either replacement is shown, so the two never
			// appear together.
			event.setCanceled(true);
			if (!UltraNotices.quest(colour(toneName), seal(head, toneName), head, words)) {
				Minecraft.m_91087_().m_91300_()
						.m_94922_(new DmzNoticeToast(seal(head, toneName), colour(toneName), head, words));
			}
			DmzLook.hit(DmzLook.Hook.TOAST);
		} catch (RuntimeException failure) {
			// Runtime failures anywhere above, including from UltraNotices or the toast
			// constructor, are reported here instead of escaping the event handler.
			DmzLook.failed("a quest pop-up", failure);
		}
	}

	/**
	 * Unknown tone names fall back to the INFO blue.
	 */
	private static int colour(String tone) {
		return switch (tone) {
			case "SUCCESS" -> SUCCESS;
			case "FAILURE" -> FAILURE;
			case "PROGRESS" -> PROGRESS;
			default -> INFO;
		};
	}

	private static UltraUi.Seal seal(Component title, String tone) {
		// Only translatable titles have a key; a literal title yields an empty key, so its seal
		// comes from the tone alone.
		String key = title.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : "";
		// Keys are matched by substring in this order: the key
		// toast.dragonminez.story.objective_complete.title gives OBJECTIVE, and
		// message.dragonminez.quest.start.failed_title gives REFUSED.
		if (key.contains("quest_started")) return UltraUi.Seal.STARTED;
		if (key.contains("objective_complete")) return UltraUi.Seal.OBJECTIVE;
		if (key.contains("quest_complete")) return UltraUi.Seal.COMPLETE;
		if (key.contains("quest_failed")) return UltraUi.Seal.FAILED;
		if (key.contains("party.invite")) return UltraUi.Seal.INVITE;
		if (key.contains("start.failed")) return UltraUi.Seal.REFUSED;
		return switch (tone) {
			case "SUCCESS" -> UltraUi.Seal.COMPLETE;
			case "FAILURE" -> UltraUi.Seal.FAILED;
			case "PROGRESS" -> UltraUi.Seal.OBJECTIVE;
			default -> UltraUi.Seal.INFO;
		};
	}

	/**
	 * Every single kind preview accepts; "all" walks this list, which leaves out "pair" and "all"
	 * so the walk cannot recurse.
	 */
	public static final String[] KINDS = {"started", "objective", "complete", "failed", "invite", "refused", "update"};

	/** Shows sample quest pop-ups of the given kind, or "pair" / "all". */
	public static void preview(String kind) {
		Minecraft mc = Minecraft.m_91087_();
		Component quest = Component.m_237115_("gui.cysator.dmzlook.preview.quest");
		// A null kind becomes an empty string and, like any unknown kind, shows nothing.
		switch (kind == null ? "" : kind) {
			case "started" -> mc.m_91300_().m_94922_(new StoryToast(
					Component.m_237115_("toast.dragonminez.story.quest_started.title"), quest,
					StoryToast.Tone.PROGRESS));
			case "objective" -> mc.m_91300_().m_94922_(new StoryToast(
					Component.m_237115_("toast.dragonminez.story.objective_complete.title"),
					Component.m_237110_("toast.dragonminez.story.objective_complete.desc", quest, 1, 1),
					StoryToast.Tone.PROGRESS));
			case "complete" -> mc.m_91300_().m_94922_(new StoryToast(
					Component.m_237115_("toast.dragonminez.story.quest_complete.title"),
					Component.m_237110_("toast.dragonminez.story.quest_complete.desc", quest),
					StoryToast.Tone.SUCCESS));
			case "failed" -> mc.m_91300_().m_94922_(new StoryToast(
					Component.m_237115_("toast.dragonminez.story.quest_failed.title"),
					Component.m_237110_("toast.dragonminez.story.quest_failed.desc", quest),
					StoryToast.Tone.FAILURE));
			case "invite" -> mc.m_91300_().m_94922_(new StoryToast(
					Component.m_237115_("toast.dragonminez.party.invite.title"),
					Component.m_237110_("toast.dragonminez.party.invite.desc", Component.m_237113_(mc.m_91094_().m_92546_())),
					StoryToast.Tone.INFO));
			case "refused" -> mc.m_91300_().m_94922_(new StoryToast(
					Component.m_237115_("message.dragonminez.quest.start.failed_title"),
					Component.m_237115_("gui.cysator.dmzlook.preview.refused"),
					StoryToast.Tone.FAILURE));
			case "update" -> mc.m_91300_().m_94922_(new StoryToast(
					Component.m_237115_("toast.dragonminez.update.title"),
					Component.m_237110_("toast.dragonminez.update.desc", "2.1.3", "2.1.4"),
					StoryToast.Tone.INFO));
			case "pair" -> { // two stacked pop-ups
				preview("objective");
				preview("complete");
			}
			case "all" -> { // every kind in turn
				for (String each : KINDS) preview(each);
			}
			default -> {}
		}
	}
}
