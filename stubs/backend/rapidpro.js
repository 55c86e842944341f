/*
 * Stand-in for RapidPro, the messaging-flow service whose API (version 1 paths) the app calls at
 * @string/rapidpro_url. Mounted by server.js under /rapidpro/; state lives in memory. Every call
 * needs "Authorization: Token <RAPIDPRO_TOKEN>" (env, default "evnetro-rapidpro-token").
 *   POST /api/v1/contacts.json {name, urns: ["tel:+<e164>"], groups} -> 201 contact; the
 *        contact holding one of the urns is updated, a new one is started on the flow of
 *        rapidpro-flow.json (a run).
 *   GET  /api/v1/contacts.json?uuid=          -> {count, results: [contact]}
 *   GET  /api/v1/runs.json?contact=           -> {count, results: [run]} newest first
 *   GET  /api/v1/flow_definition.json?uuid=   -> the flow definition (404 when unknown)
 *   POST /api/v1/steps.json {flow, revision, contact, started, completed, steps: [{node, arrived_on,
 *        rule: {uuid, value, text}}]} -> 201 {run, completed}; nodes and rules must be the flow's,
 *        answers are stored as the run's values by rule set label.
 *   POST /api/v1/installs.json {urn, package, minutes} -> 201 {credited}; credits the back end user
 *        of the urn (state.credit) once per package.
 * Errors: 400/403/404 {"detail": "..."}.
 */
'use strict';
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const TOKEN = process.env.RAPIDPRO_TOKEN || 'evnetro-rapidpro-token';
const flow = JSON.parse(fs.readFileSync(path.join(__dirname, 'rapidpro-flow.json'), 'utf8'));

module.exports = function (state) {
    const contacts = {};  // uuid -> contact
    const runs = [];      // oldest first
    const installs = {};  // "<authUser> <package>" -> minutes credited

    function send(res, status, json) {
        res.writeHead(status, {'Content-Type': 'application/json; charset=utf-8'});
        res.end(JSON.stringify(json));
    }

    function startRun(contact) {
        const run = {run: runs.length + 1, flow_uuid: flow.metadata.uuid, contact: contact.uuid,
            created_on: new Date().toISOString(), completed: false, steps: [], values: {}};
        runs.push(run);
        return run;
    }

    function saveContact(b) {
        const urns = b.urns;
        if (!Array.isArray(urns) || !urns.length || !urns.every(u => /^tel:\+\d{6,15}$/.test(u))) {
            return [400, {detail: 'urns must be a list of "tel:+<digits>"'}];
        }
        if (b.groups != null && !Array.isArray(b.groups)) return [400, {detail: 'groups must be a list'}];
        let contact = Object.values(contacts).find(c => c.urns.some(u => urns.includes(u)));
        if (!contact) {
            contact = {uuid: crypto.randomUUID(), name: null, urns: [], groups: [], fields: {}};
            contacts[contact.uuid] = contact;
            startRun(contact);
        }
        contact.urns = urns;
        if (b.name != null) contact.name = String(b.name);
        if (b.groups) contact.groups = b.groups.filter(g => typeof g === 'string' && g).map(g => g.trim());
        contact.modified_on = new Date().toISOString();
        return [201, contact];
    }

    function saveSteps(b) {
        const contact = contacts[b.contact];
        if (!contact) return [400, {detail: 'Unknown contact'}];
        if (b.flow !== flow.metadata.uuid) return [400, {detail: 'Unknown flow'}];
        if (!Array.isArray(b.steps) || !b.steps.length) return [400, {detail: 'steps must be a non-empty list'}];
        const values = {};
        for (const step of b.steps) {
            const ruleSet = flow.rule_sets.find(r => r.uuid === step.node);
            if (!ruleSet && !flow.action_sets.some(a => a.uuid === step.node)) {
                return [400, {detail: 'Unknown node ' + step.node}];
            }
            if (step.rule) {
                const rule = ruleSet && ruleSet.rules.find(r => r.uuid === step.rule.uuid);
                if (!rule) return [400, {detail: 'Unknown rule for node ' + step.node}];
                values[ruleSet.label] = {category: rule.category[flow.base_language], value: step.rule.value,
                    time: step.arrived_on};
            }
        }
        let run = runs.filter(r => r.contact === contact.uuid && r.flow_uuid === b.flow && !r.completed).pop();
        if (!run) run = startRun(contact);
        run.steps.push(...b.steps);
        Object.assign(run.values, values);
        run.completed = b.completed === true;
        run.modified_on = new Date().toISOString();
        return [201, {run: run.run, completed: run.completed}];
    }

    function saveInstall(b) {
        const m = /^tel:\+(\d+)$/.exec(b.urn || '');
        const minutes = Number(b.minutes);
        if (!m || !b.package || !(minutes > 0)) return [400, {detail: 'urn, package and minutes > 0 are required'}];
        const key = m[1] + ' ' + b.package;
        if (key in installs) return [400, {detail: 'Install already credited'}];
        if (!state.credit(m[1], minutes, 'App install: ' + b.package)) return [400, {detail: 'Unknown user'}];
        installs[key] = minutes;
        return [201, {credited: minutes}];
    }

    function list(results) {
        return [200, {count: results.length, results: results}];
    }

    function route(method, path, query, b) {
        switch (method + ' ' + path) {
            case 'POST /api/v1/contacts.json': return saveContact(b);
            case 'GET /api/v1/contacts.json':
                return list(Object.values(contacts).filter(c => !query.uuid || c.uuid === query.uuid));
            case 'GET /api/v1/runs.json':
                return list(runs.filter(r => !query.contact || r.contact === query.contact).reverse());
            case 'GET /api/v1/flow_definition.json':
                return query.uuid === flow.metadata.uuid ? [200, flow] : [404, {detail: 'Not found.'}];
            case 'POST /api/v1/steps.json': return saveSteps(b);
            case 'POST /api/v1/installs.json': return saveInstall(b);
        }
        return [404, {detail: 'Not found.'}];
    }

    return function handle(req, res, path, query, body) {
        if (req.headers.authorization !== 'Token ' + TOKEN) return send(res, 403, {detail: 'Invalid token.'});
        const [status, json] = route(req.method, path.replace(/^\/rapidpro/, ''), query, body || {});
        send(res, status, json);
    };
};
