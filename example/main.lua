-- An app's main.lua: every function of the plugin, with real values.
local fa = require "plugin.firebaseAnalytics"

fa.SetDebugMode(true)
print("init:", fa.init())

fa.LogEvent("select_content", { content_type = "button", item_id = "start", sound_on = true, price = 4.99, "first" })
fa.LogEvent("level_up", { level = 7, character = "knight", score = 1250 })
fa.LogEvent_typed("purchase", {
	item = { kind = "string", value = "sword" },
	quantity = { kind = "integer", value = 3 },
	price = { kind = "double", value = 12.5 },
	gift = { kind = "boolean", value = false },
	coins = 40,
})
fa.SetUserProperties("favorite_food", "pizza")
fa.LogScreen("main_menu")
fa.LogError("could not load save game")
fa.SetMessage("player entered the dungeon")
fa.SetMessage("") -- a mistake the plugin checks for: an empty message is not logged
fa.SetKeyValue("stage", 3)
fa.SetKeyValue("hero", "knight")
fa.SetKeyValue("hard_mode", true)
print("forced crash:", pcall(fa.testForcedCrash))

fa.init_remote_config()
fa.fetch_remote_config()
fa.set_remote_config_cache_expiration(3600)
fa.get_remote_config_value("welcome")
fa.set_remote_config_defaults({ welcome = "hi" })
