const { test, before, after } = require('node:test');
const assert = require('node:assert');
const { spawn } = require('node:child_process');
const fs = require('node:fs');
const mineflayer = require('mineflayer');

const dir = fs.mkdtempSync('target/server-');
const config = dir + '/plugins/DoNotDrop/config.yml';
let server, bot, log = '', drops = 0, titles = '';

async function until(check) {
    for (let i = 0; !check(); i++) {
        assert.ok(i < 600);
        await new Promise((r) => setTimeout(r, 100));
    }
}
const count = (name) => bot.inventory.count(bot.registry.itemsByName[name].id);

async function breakBeside(name) {
    const at = bot.entity.position.floored().offset(1, 0, 0);
    bot.chat(`/setblock ${at.x} ${at.y} ${at.z} ${name}`);
    await until(() => bot.blockAt(at).name === name);
    drops = 0;
    await bot.dig(bot.blockAt(at));
    await bot.waitForTicks(20);
    return bot.blockAt(at).name;
}

async function reload(yaml) {
    fs.writeFileSync(config, yaml);
    log = '';
    bot.chat('/reload');
    await until(() => log.includes('Reload complete'));
}

before(async () => {
    fs.mkdirSync(dir + '/plugins');
    fs.copyFileSync('target/donotdrop-1.0.jar', dir + '/plugins/donotdrop-1.0.jar');
    fs.writeFileSync(dir + '/server.properties', 'online-mode=false\nlevel-type=FLAT\ndifficulty=0\n'
        + 'spawn-animals=false\nserver-ip=127.0.0.1\nserver-port=25599\n');
    server = spawn('java', ['-Dcom.mojang.eula.agree=true', '-cp', process.env.HOME
        + '/.m2/repository/com/github/azbh111/spigot-1.8.8/R/spigot-1.8.8-R.jar', 'org.bukkit.craftbukkit.Main', 'nogui'], { cwd: dir });
    server.stdout.on('data', (d) => { log += d; });
    await until(() => log.includes('Done ('));
    bot = mineflayer.createBot({ host: '127.0.0.1', port: 25599, username: 'bot', version: '1.8.8' });
    bot.on('entitySpawn', (e) => { if (e.name === 'Item') drops++; });
    bot.on('title', (text) => { titles += text; });
    await new Promise((r) => bot.once('spawn', r));
    server.stdin.write('op bot\n');
    await until(() => log.includes('Opped bot'));
    bot.chat('/give bot diamond_pickaxe');
});

after(() => server.stdin.write('stop\n'));

test('start: the plugin is enabled and writes its config', () => {
    assert.match(log, /Enabling DoNotDrop v1.0/);
    assert.match(fs.readFileSync(config, 'utf8'), /enabled: true\s+cook-ores: true/);
});

test('drops go to the inventory, not the ground', async () => {
    bot.chat('/gamemode 1');
    bot.chat('/give bot diamond_sword');
    bot.setQuickBarSlot(1);
    assert.strictEqual(await breakBeside('stone'), 'stone');
    bot.setQuickBarSlot(0);
    bot.chat('/gamemode 0');
    assert.strictEqual(await breakBeside('stone'), 'air');
    assert.strictEqual(count('cobblestone'), 1);
    assert.strictEqual(drops, 0);
    await breakBeside('snow');
    assert.strictEqual(count('snowball'), 0);
});

test('iron and gold ore are cooked', async () => {
    await breakBeside('iron_ore');
    await breakBeside('gold_ore');
    assert.strictEqual(count('iron_ingot'), 1);
    assert.strictEqual(count('gold_ingot'), 1);
});

test('a full inventory refuses the break with a title', async () => {
    for (let i = bot.inventory.items().length; i < 36; i++) bot.chat('/give bot stone 64');
    await until(() => bot.inventory.items().length === 36);
    assert.strictEqual(await breakBeside('gold_ore'), 'gold_ore');
    assert.match(titles, /Inventario pieno!.*Per piacere svuotarlo/);
    bot.chat('/clear bot stone');
});

test('config: cook-ores false, then enabled false', async () => {
    await reload('enabled: true\ncook-ores: false\n');
    await breakBeside('iron_ore');
    assert.strictEqual(count('iron_ore'), 1);
    await reload('enabled: false\n');
    assert.strictEqual(await breakBeside('stone'), 'air');
    assert.strictEqual(drops, 1);
});
