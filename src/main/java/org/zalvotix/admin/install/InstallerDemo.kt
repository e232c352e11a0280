package org.zalvotix.admin.install

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.KeyChoice
import org.zalvotix.admin.app.PairPhase
import org.zalvotix.admin.app.Phase
import org.zalvotix.admin.app.ScanPhase
import org.zalvotix.admin.app.ScanState
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.ovh.PlanOption
import org.zalvotix.admin.provider.Quote
import org.zalvotix.admin.provider.RemoteServer
import org.zalvotix.admin.server.EncryptSummary

/*
 * Demo walk-through of the installer. It carries no logic: each Shot
 * names a page of the wizard and the fake state that page is shown with.
 */
object InstallerDemo {

	/* one capture: the name the shot is saved under, the path to dress it
	   in (null = a single-step dialog shot), the stack fed to the pager,
	   and a variant that selects the extra fake state */
	class Shot(val name: String, val path: PathId?, val stack: List<String>, val variant: String = "")

	val shots: List<Shot> = buildList {
		//  the chooser
		add(Shot("start", null, listOf("start")))
		add(Shot("have", null, listOf("start", "have")))
		//  buy a server: one shot per page, each with the stack up to it
		val buyStack = listOf("start", "wantdomain", "provider", "company", "plan", "confirm",
			"key", "encrypt", "install", "done")
		/**
		 * Starts at 1 so "start" is not shot twice; take(i + 1) ends the stack at page i, e.g. i =
		 * 5 gives "buy-5-confirm" over six pages.
		 */
		for (i in 1 until buyStack.size) add(Shot("buy-$i-${buyStack[i]}", PathId.BUY,
			buyStack.take(i + 1)))
		//     ...and the in-progress and finished views
		add(Shot("buy-4-confirm-done", PathId.BUY,
			buyStack.take(6), "ordered"))
		/**
		 * take(8) ends the stack at "encrypt"; the variant picks the running view in show.
		 */
		add(Shot("buy-6-encrypt-running", PathId.BUY,
			buyStack.take(8), "running"))
		add(Shot("buy-6-encrypt-done", PathId.BUY,
			buyStack.take(8), "done"))
		/**
		 * take(9) ends at "install", so the running branch in show falls through to the install
		 * phase.
		 */
		add(Shot("buy-7-install-running", PathId.BUY,
			buyStack.take(9), "running"))
		//  rent: the provider page, then one shot per page
		add(Shot("rent-0-provider", PathId.RENT,
			listOf("start", "wantdomain", "provider")))
		val rentStack = listOf("start", "wantdomain", "provider", "company", "pick", "key",
			"reinstall", "encrypt", "install", "done")
		/**
		 * Same scheme as the buy loop: i = 4 gives "rent-4-pick" with a five-page stack.
		 */
		for (i in 1 until rentStack.size) add(Shot("rent-$i-${rentStack[i]}", PathId.RENT,
			rentStack.take(i + 1)))
		//  have a server and a link: paste it, pair, and the failure
		val haveLpStack = listOf("start", "have", "pair-link", "pairing", "done")
		add(Shot("have-1-pair-link", PathId.HAVE_LP,
			haveLpStack.take(3)))
		/**
		 * "pair-code" is not in haveLpStack, so this stack is spelled out by hand.
		 */
		add(Shot("have-2-pair-code", PathId.HAVE_LP,
			listOf("start", "have", "pair-link", "pair-code")))
		/**
		 * take(4) ends at "pairing"; the failed shot below reuses the same stack.
		 */
		add(Shot("have-3-pairing", PathId.HAVE_LP,
			haveLpStack.take(4), "working"))
		add(Shot("have-3-pairing-failed", PathId.HAVE_LP,
			haveLpStack.take(4), "failed"))
		add(Shot("have-4-done", PathId.HAVE_LP,
			haveLpStack, "paired"))
		//  plain server: reach, look, offer, done
		val plainStack = listOf("start", "have", "reach", "look", "offer", "done")
		/**
		 * Starts at 2 to skip "start" and "have", and numbers from 1: i = 2 gives "plain-1-reach"
		 * over three pages.
		 */
		for (i in 2 until plainStack.size) add(Shot("plain-${i - 1}-${plainStack[i]}", PathId.PLAIN,
			plainStack.take(i + 1)))
		/**
		 * take(4) ends at "look"; the variant adds the scan result to it.
		 */
		add(Shot("plain-2-look-found", PathId.PLAIN,
			plainStack.take(4), "looked"))
		//  join friends, and the join's result
		add(Shot("join-1", PathId.JOIN,
			listOf("start", "join")))
		add(Shot("join-2-result", PathId.JOIN,
			listOf("start", "join", "joined"), "joined"))
		//  the single-step dialogs
		add(Shot("step-key-found", null, listOf("key"), "single"))
		add(Shot("step-harden", null, listOf("harden"), "single"))
		add(Shot("step-backups", null, listOf("backups"), "single"))
		add(Shot("step-domain", null, listOf("domain"), "single"))
	}

	/* the server the demo shots are dressed with */
	val demoServer = Server("demo", "Home server", "home", host = "203.0.113.20", sshUser = "root")

	/* bring the controller to a shot: the pager from the stack, the
	   fake state the page paints from, then the page */
	fun show(c: Controller, shot: Shot) {
		val w = c.wizard
		val inst = c.installer
		inst.showPage(shot.path, *shot.stack.toTypedArray())
		// seedWizard sets serverId only for buy and rent, so these paths point at the demo server
		// here.
		if (shot.path == PathId.PLAIN || shot.path == PathId.HAVE_LP) inst.serverId = demoServer.id
		//  single-dialog shots open as a dialog on the demo server
		if (shot.variant == "single") { inst.single = true; inst.serverId = demoServer.id }
		// Null when the controller lists no demo server; the "looked" variant then adds no scan
		// state.
		val server = c.servers.find { it.id == demoServer.id }
		// Runs for every shot, including null-path ones, which get only the catalogue.
		seedWizard(c, shot.path)
		//  the variant sets the state only the page that reads it shows
		when (shot.variant) {
			"ordered" -> { w.buyPhase = Phase.DONE; w.buyMessage = "Your server is ready" }
			"joined" -> { c.pair.phase = PairPhase.DONE
				c.pair.message = "Joined. You see what Friend's server gives you." }
			"looked" -> { if (server != null) c.adopt.scan[server.id] = ScanState(ScanPhase.UNSUPPORTED, "later") }
			"failed" -> {
				c.pair.phase = PairPhase.FAILED
				c.pair.message = c.pair.cantReach("the server")
				c.pair.detail = "https://203.0.113.9:9604: Couldn't connect"
			}
			"paired" -> { c.pair.phase = PairPhase.DONE
				c.pair.message = "Paired as an admin." }
			"working" -> { c.pair.phase = PairPhase.WORKING
				c.pair.message = "Looking for Home server" }
			"done" -> { w.encPhase = Phase.DONE
				w.scriptNote = "Signed by the ZalvoTix release key (BC92526B3ECA7F41)"
				w.summary = EncryptSummary("203.0.113.20", "home-1a2b3c4d", "admin",
					22022, true, 2222, "root", listOf("ED25519 SHA256:demo"),
					listOf("ED25519 SHA256:demo2"),
					"curl -fsSL https://get.installer.example/install.sh | sudo bash") }
			//  the running view depends on which step the stack ends at
			"running" -> when (shot.stack.last()) {
				"encrypt" -> { w.encPhase = Phase.RUNNING; w.encAt = 3
					w.scriptNote = "Signed by the ZalvoTix release key (BC92526B3ECA7F41)" }
				else -> { w.installPhase = Phase.RUNNING; w.installAt = 1 }
			}
		}
		if (shot.variant == "company") inst.requester = "company"
		if (shot.variant == "encrypt") inst.requester = "encrypt"
		// The screen switches last, once all the state the page reads is in place.
		c.screen = Screen.Doors
	}

	/* just enough wizard state that a shot's page has something to show:
	   a small catalogue always, and for the buy and rent paths a demo
	   server, key, plan, quote and remote list */
	fun seedWizard(c: Controller, path: PathId?) {
		val w = c.wizard
		val inst = c.installer
		//  a small catalogue: three sizes, one provider
		val plan = Plan("ovh", "vps-2", "VPS-2", 6, 12, 100, 6.50, 6.50, "GBP", 20.0,
			listOf(Place("GRA", "Gravelines", "France"), Place("LON", "London", "United Kingdom")),
			listOf(PlanOption("backup", "backup", "Automated backup", 1.0)))
		// The copies keep VPS-2's places and currency but drop its options; VPS-2 stays first in
		// the list.
		w.catalogue = Catalogue("GB", "GBP", 20.0, listOf(plan,
			plan.copy(code = "vps-1", name = "VPS-1", cpu = 4, ramGb = 8, diskGb = 75,
				monthly = 4.20, baseMonthly = 4.20, required = emptyList()),
			plan.copy(code = "vps-s", name = "VPS-S", cpu = 1, ramGb = 1, diskGb = 20,
				monthly = 2.10, baseMonthly = 2.10, required = emptyList())))
		// False for rent and for every other path, including null.
		w.buying = path == PathId.BUY
		if (path == PathId.BUY || path == PathId.RENT) {
			w.serverId = demoServer.id
			w.serverName = demoServer.name
			w.remoteId = "vps-demo"
			w.keys = listOf(KeyChoice("id_ed25519",
				"ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIDemoDemoDemoDemoDemoDemoDemoDemoDemoDemo1 me@laptop",
				"/home/u/.ssh/id_ed25519.pub", false))
			// The only key listed, so the key page shows it already chosen.
			w.key = w.keys.first()
			//  bought by this wizard rather than an existing server
			w.wasBought = path == PathId.BUY
			inst.serverId = demoServer.id
			if (path == PathId.BUY) {
				//  the order is quoted for the first plan and its first region
				w.plan = plan
				// Gravelines, the first of the plan's two places.
				w.place = plan.places.first()
				w.quote = Quote(org.zalvotix.admin.model.ProviderType.OVH, "cart",
					plan, plan.places.first(), "GBP", 7.5, 9.0, null,
					contracts = listOf("Terms of service" to "https://example.org/terms"))
			}
			//  two servers on the account, so the pick and reinstall pages have something to list
			c.ovh.remoteList = listOf(
				RemoteServer(org.zalvotix.admin.model.ProviderType.OVH, "vps-demo", "Home VPS",
					"203.0.113.20", "VPS-2", "6 vCPU · 12 GB RAM", "Gravelines", "running", "2027-03-01", true),
				RemoteServer(org.zalvotix.admin.model.ProviderType.OVH, "vps-old", "Old test",
					"203.0.113.21", "VPS-1", "4 vCPU · 8 GB RAM", "London", "stopped", "2027-01-10", false))
		}
	}
}
