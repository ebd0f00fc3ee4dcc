'use strict';
// Stand-in for the teacher's classroom PC of one live lesson: socket.io 0.9 for the app's
// SocketIOClient, the lesson's files over plain HTTP, and /_teacher/* for the teacher's part.
// Events and payloads: CLASSROOM.md.

const fs = require('fs');
const http = require('http');
const os = require('os');
const path = require('path');
const zlib = require('zlib');
const querystring = require('querystring');

// Solid-colour PNG for each of the seed's "files".
function png(color, size) {
    const rgb = [1, 3, 5].map(i => parseInt(color.substr(i, 2), 16));
    const row = Buffer.alloc(1 + size * 3);
    for (let x = 0; x < size; x++) rgb.forEach((c, k) => { row[1 + x * 3 + k] = c; });
    const raw = Buffer.concat(Array(size).fill(row));
    const crcTable = [];
    for (let n = 0; n < 256; n++) {
        let c = n;
        for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
        crcTable[n] = c >>> 0;
    }
    const crc = buf => {
        let c = 0xffffffff;
        for (const b of buf) c = crcTable[(c ^ b) & 0xff] ^ (c >>> 8);
        return (c ^ 0xffffffff) >>> 0;
    };
    const chunk = (type, data) => {
        const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
        const td = Buffer.concat([Buffer.from(type), data]);
        const c = Buffer.alloc(4); c.writeUInt32BE(crc(td));
        return Buffer.concat([len, td, c]);
    };
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4);
    ihdr[8] = 8; ihdr[9] = 2;
    return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
        chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}

// Seconds of an AMR-NB clip (20 ms frames after "#!AMR\n"); other data is estimated at 1600 B/s.
function amrSeconds(buf) {
    const sizes = [12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0];
    if (buf.slice(0, 6).toString() !== '#!AMR\n') return Math.max(1, Math.round(buf.length / 1600));
    let frames = 0;
    for (let i = 6; i < buf.length; frames++) i += 1 + sizes[(buf[i] >> 3) & 0x0f];
    return Math.max(1, Math.ceil(frames * 0.02));
}

exports.start = function (port, seed) {
    seed = seed || {};
    const cfg = JSON.parse(fs.readFileSync(path.join(__dirname, 'classroom-seed.json'), 'utf8'));
    const uploads = fs.mkdtempSync(path.join(os.tmpdir(), 'classroom-'));
    process.on('exit', () => fs.rmSync(uploads, {recursive: true, force: true}));
    for (const name of Object.keys(cfg.files || {}))
        fs.writeFileSync(path.join(uploads, name), png(cfg.files[name], 96));

    // The class list holds student numbers; names and head pictures come from the school seed.
    const students = {};
    for (const no of cfg.students) {
        const school = (seed.students || []).find(s => String(s.studentNo) === no) || {};
        students[no] = {studentNo: no, name: school.truename || no, head: school.headImg || ''};
    }

    let st;                       // lesson state, reset by /_teacher/start
    const sockets = {};           // studentNo -> Set of logged-in sockets

    function reset(courseId, lessonId) {
        const lesson = Object.assign({}, cfg.lesson);
        if (courseId) lesson.courseId = courseId;
        if (lessonId) lesson.lessonId = lessonId;
        const course = (seed.courses || []).find(c => c.courseId === lesson.courseId);
        if (course) Object.assign(lesson, {subject: course.subject, teacher: course.teacher, teacherId: course.teacherId, clazz: course.clazz});
        const acts = {};
        for (const a of cfg.acts) acts[a.seq_num] = {def: a, opened: false, active: false, openedAt: 0, answers: {}, groupScore: {}};
        st = {
            lesson, acts, ended: false,
            maxNum: cfg.groups.maxNum, groupIds: cfg.groups.ids.slice(),
            members: Object.assign({}, cfg.groups.members || {}),
            chat: [], chatNum: 0, hands: [], questions: [], hearts: {}, marks: [], markRound: null, videos: []
        };
    }
    reset();

    function emitTo(studentNo, event, payload) {
        for (const s of sockets[studentNo] || []) s.emit(event, payload);
    }
    function emitAll(event, payloadFor) {
        for (const no of Object.keys(sockets)) emitTo(no, event, payloadFor(no));
    }
    function groupMembers(groupId) {
        return Object.keys(st.members).filter(no => st.members[no] === groupId);
    }
    function groupsJson() {
        return st.groupIds.map(id => {
            const m = groupMembers(id);
            return {id, num: m.length, names: m.map(no => ({name: students[no] ? students[no].name : no}))};
        });
    }
    function timeLeft(act) {
        const limit = act.def.limit_time || 0;
        return limit > 0 ? Math.ceil(limit - (Date.now() - act.openedAt) / 1000) : 0;
    }

    // The answer of a student for an act: own one, or the group's one in group mode.
    function answerOf(act, no) {
        if (act.def.groupMode === 1) {
            const g = st.members[no];
            return g ? act.answers['g' + g] : undefined;
        }
        return act.answers[no];
    }

    // Act JSON as syncAct's acts[] gives it (Act/Content JSON constructors), for one student.
    function actJson(act, no) {
        const d = act.def;
        const o = Object.assign({}, d, {
            act_type: '2', prior_num: 0, seq: 1, status: 'AS_NORMAL',
            isActive: act.active ? 1 : 0, groupMode: d.groupMode || 0
        });
        delete o.limit_time;
        if (act.active && timeLeft(act) > 0) o.limit_time = timeLeft(act);
        // a choice act's correct options stay on the PC until the teacher shows them
        if (d.content_type === '2' && act.active) o.correct_data = '';
        const ans = answerOf(act, no);
        if (ans) {
            o.answer_data = ans.file || ans.answer;
            o.answer_data_type = ans.file ? '2' : '1';
            if (ans.score > 0) o.gotScore = ans.score;
        }
        return o;
    }

    // Result fields read by Act.update / updateMax / close.
    function resultJson(act, no) {
        const d = act.def;
        const o = {act_id: d.act_id, num: d.seq_num, isActive: act.active ? 1 : 0, score: d.score || 0};
        if (d.content_type === '2') {
            o.corrects = d.correct_data;
            o.scores = Object.keys(act.answers).filter(k => act.answers[k].score > 0).join(';');
        }
        const ans = answerOf(act, no);
        let got = ans && ans.score > 0 ? ans.score : 0;
        if (d.groupMode === 1) {
            const g = st.members[no];
            if (g && act.groupScore[g] !== undefined) got = act.groupScore[g];
            if (ans) {
                o.answer_data = ans.file || ans.answer;
                o.answer_data_type = ans.file ? '2' : '1';
            }
        }
        o.gotScore = got;
        return o;
    }

    function activeGroupAct(seq) {
        if (seq) return st.acts[seq];
        return Object.values(st.acts).filter(a => a.active && a.def.groupMode === 1)
            .sort((a, b) => b.openedAt - a.openedAt)[0];
    }

    function saveUpload(name, base64) {
        const buf = Buffer.from(base64 || '', 'base64');
        fs.writeFileSync(path.join(uploads, name), buf);
        return buf;
    }

    function pushChat(groupId, msg) {
        st.chat.push(Object.assign({groupId}, msg));
        for (const no of groupMembers(groupId)) emitTo(no, 'CHAT_MSG', msg);
    }

    // ---- the teacher's control ----
    const control = {
        start(q) {
            reset(q.courseId, q.lessonId);
            return {lesson: st.lesson};
        },
        open(q) {
            const act = st.acts[q.act];
            if (!act) throw new Error('no act ' + q.act);
            act.opened = true;
            act.active = true;
            act.openedAt = Date.now();
            emitAll('ACT_ADD', no => actJson(act, no));
            return {act: act.def.act_id};
        },
        update(q) {
            const act = st.acts[q.act];
            if (!act || !act.opened) throw new Error('act not opened: ' + q.act);
            if (q.active !== undefined) act.active = q.active === '1';
            emitAll('ACT_UPDATE', no => resultJson(act, no));
            return {act: act.def.act_id, isActive: act.active ? 1 : 0};
        },
        max(q) {
            const act = st.acts[q.act];
            if (!act || !act.opened) throw new Error('act not opened: ' + q.act);
            act.active = false;
            emitAll('ACT_MAX', no => resultJson(act, no));
            return {act: act.def.act_id};
        },
        close(q) {
            const act = st.acts[q.act];
            if (!act || !act.opened) throw new Error('act not opened: ' + q.act);
            act.active = false;
            // score=N gives every group of a group act N points; group=<id> limits it to one group
            if (q.score !== undefined && act.def.groupMode === 1) {
                for (const g of q.group ? [q.group] : st.groupIds) act.groupScore[g] = parseInt(q.score, 10) || 0;
            }
            emitAll('ACT_CLOSE', no => resultJson(act, no));
            return {act: act.def.act_id};
        },
        groups(q) {
            if (q.max !== undefined) st.maxNum = parseInt(q.max, 10) || 0;
            emitAll('GROUP_SELECT', () => ({maxNum: st.maxNum, groups: groupsJson()}));
            return {maxNum: st.maxNum, groups: groupsJson()};
        },
        setgroup(q) {
            if (q.group && st.groupIds.indexOf(q.group) < 0) throw new Error('no group ' + q.group);
            if (q.group) st.members[q.student] = q.group; else delete st.members[q.student];
            emitTo(q.student, 'GROUP_SET', {group_id: q.group || ''});
            return {student: q.student, group: q.group || ''};
        },
        mark(q) {
            st.markRound = {type: q.type === 'student' ? 'student' : 'group',
                min: parseInt(q.min || '0', 10), max: parseInt(q.max || '10', 10)};
            const r = st.markRound;
            emitAll('MARK_START', no => {
                const o = {type: r.type, min: r.min, max: r.max};
                const own = st.members[no];
                if (r.type === 'group') {
                    o.groups = groupsJson().filter(g => g.num > 0)
                        .map(g => ({id: g.id, names: g.names, markable: g.id !== own}));
                } else {
                    o.students = (own ? groupMembers(own) : [no])
                        .map(s => ({studentNo: s, name: students[s] ? students[s].name : s}));
                }
                return o;
            });
            return st.markRound;
        },
        chat(q) {
            const act = activeGroupAct(q.act);
            if (!act) throw new Error('no group act open');
            for (const g of q.group ? [q.group] : st.groupIds) {
                pushChat(g, {actId: act.def.act_id, num: ++st.chatNum, type: '1', content: q.text || '',
                    creatorId: st.lesson.teacherId, creatorName: st.lesson.teacher, creatorHead: '', state: 'NORMAL'});
            }
            return {num: st.chatNum};
        },
        quash(q) {
            const msg = st.chat.find(m => String(m.num) === String(q.num));
            if (!msg) throw new Error('no message ' + q.num);
            msg.state = 'CHEXIAO';
            for (const no of groupMembers(msg.groupId)) emitTo(no, 'CHAT_QUASH', {actId: msg.actId, num: msg.num});
            return {num: msg.num};
        },
        screen(q) {
            st.videos = q.name ? [{name: q.title || '教师屏幕', smallPath: q.name, bigPath: q.name}] : [];
            emitAll('SCREEN', () => ({videos: st.videos}));
            return {videos: st.videos};
        },
        end() {
            st.ended = true;
            for (const a of Object.values(st.acts)) a.active = false;
            emitAll('LESSON_END', () => ({lessonId: st.lesson.lessonId}));
            return {};
        },
        state() {
            const acts = {};
            for (const [seq, a] of Object.entries(st.acts))
                acts[seq] = {act_id: a.def.act_id, opened: a.opened, active: a.active, answers: a.answers, groupScore: a.groupScore};
            return {lesson: st.lesson, ended: st.ended, online: Object.keys(sockets), acts,
                members: st.members, maxNum: st.maxNum, chat: st.chat, hands: st.hands,
                questions: st.questions, hearts: st.hearts, marks: st.marks, markRound: st.markRound, videos: st.videos};
        }
    };

    const server = http.createServer((req, res) => {
        const u = new URL(req.url, 'http://localhost');
        const send = (status, type, body) => {
            res.writeHead(status, {'Content-Type': type, 'Content-Length': Buffer.byteLength(body)});
            res.end(body);
        };
        if (u.pathname.startsWith('/_teacher/')) {
            let body = '';
            req.on('data', c => { body += c; });
            req.on('end', () => {
                const q = Object.assign({}, Object.fromEntries(u.searchParams), querystring.parse(body));
                const fn = control[u.pathname.substring(10)];
                if (!fn) return send(404, 'application/json', JSON.stringify({code: -1, msg: 'unknown call'}));
                try {
                    send(200, 'application/json; charset=utf-8', JSON.stringify(Object.assign({code: 0}, fn(q))));
                } catch (e) {
                    send(400, 'application/json; charset=utf-8', JSON.stringify({code: -1, msg: e.message}));
                }
            });
            return;
        }
        // files: the generated ones and what the app uploaded
        let name = '';
        try {
            name = path.basename(decodeURIComponent(u.pathname));
        } catch (e) {
            // a malformed escape names no file
        }
        const file = path.join(uploads, name);
        if (!name || !fs.existsSync(file) || !fs.statSync(file).isFile()) return send(404, 'text/plain', 'not found');
        const data = fs.readFileSync(file);
        res.writeHead(200, {'Content-Type': 'application/octet-stream', 'Content-Length': data.length});
        res.end(data);
    });

    // socket.io 0.9 drops an upgraded socket's error listener once the client's disconnect packet has
    // come: a reset right after it ended the whole process (and the school server in it)
    server.on('connection', socket => socket.on('error', () => {}));
    const io = require('socket.io').listen(server, {log: false});
    io.sockets.on('connection', socket => {
        // socket.io 0.9 passes the ack function last, also when the app sends no arguments
        const on = (event, fn) => socket.on(event, function () {
            const args = Array.prototype.slice.call(arguments);
            const ack = typeof args[args.length - 1] === 'function' ? args.pop() : () => {};
            try {
                ack(fn(args[0] || {}));
            } catch (e) {
                ack({code: -1, msg: e.message});
            }
        });
        const me = () => socket.studentNo;

        on('LOGIN', data => {
            const no = String(data.studentNo || '');
            if (st.ended) return {code: -2};
            if (!students[no] || data.courseId !== st.lesson.courseId || data.lessonId !== st.lesson.lessonId)
                return {code: -1};
            if (!socket.studentNo) {
                socket.studentNo = no;
                (sockets[no] = sockets[no] || new Set()).add(socket);
                socket.on('disconnect', () => { sockets[no].delete(socket); if (!sockets[no].size) delete sockets[no]; });
            }
            return Object.assign({code: 0, group_id: st.members[no] || '', videos: st.videos,
                acts: Object.values(st.acts).filter(a => a.opened).map(a => actJson(a, no))}, st.lesson);
        });

        on('SUBMIT_ANSWER', data => {
            const no = me();
            if (!no) return {code: -1};
            const act = Object.values(st.acts).find(a => a.def.seq_num === Number(data.num));
            if (!act || !act.active || st.ended || (act.def.limit_time > 0 && timeLeft(act) <= 0)) return {code: -2};
            const key = act.def.groupMode === 1 ? 'g' + (st.members[no] || '') : no;
            if (act.def.groupMode === 1 && !st.members[no]) return {code: -1};
            if (act.answers[key]) return {code: -3};
            const d = act.def;
            const ans = {studentNo: no, answer: String(data.answer || ''), score: -1, time: Date.now()};
            if (ans.answer === '.jpg') {
                ans.file = d.act_id + '_' + no + '.jpg';
                saveUpload(ans.file, data.content);
            } else if (d.content_type === '2' && d.score > 0) {
                ans.score = ans.answer === d.correct_data ? d.score : 0;
            }
            act.answers[key] = ans;
            return {code: 0, score: ans.score};
        });

        on('GET_GROUP', () => ({maxNum: st.maxNum, groups: groupsJson()}));

        on('SELECT_GROUP', data => {
            const no = me();
            if (!no) return {code: -1};
            const id = String(data.id);
            if (st.groupIds.indexOf(id) < 0) return {code: -1};
            if (st.members[no] !== id && st.maxNum > 0 && groupMembers(id).length >= st.maxNum) return {code: 1};
            st.members[no] = id;
            return {code: 0};
        });

        on('GROUP_CHAT', data => {
            const no = me();
            const group = no && st.members[no];
            const act = activeGroupAct();
            if (!group) return {code: -1};
            if (!act) return {code: -2};
            const msg = {actId: act.def.act_id, num: ++st.chatNum, type: String(data.type), content: data.content || '',
                creatorId: no, creatorName: students[no].name, creatorHead: students[no].head, state: 'NORMAL'};
            if (msg.type !== '1') {
                msg.content = 'chat_' + msg.num + '.' + (data.ext || (msg.type === '2' ? 'jpg' : 'amr'));
                const buf = saveUpload(msg.content, data.content);
                if (msg.type === '3') msg.duration = amrSeconds(buf);
            }
            pushChat(group, msg);
            return {code: 0, num: msg.num};
        });

        on('GROUP_CHAT_QUASH', data => {
            const no = me();
            const msg = st.chat.find(m => String(m.num) === String(data.num));
            if (!msg || msg.creatorId !== no) return {code: -1};
            const act = Object.values(st.acts).find(a => a.def.act_id === msg.actId);
            if (!act.active) return {code: -2};
            msg.state = 'CHEXIAO';
            for (const s of groupMembers(msg.groupId)) emitTo(s, 'CHAT_QUASH', {actId: msg.actId, num: msg.num});
            return {code: 0};
        });

        on('MARK', data => {
            const no = me();
            if (!no) return {code: -1};
            if (!st.markRound) return {code: -2};
            const r = st.markRound;
            const scores = data.scores || [];
            if (scores.some(s => s.score < r.min || s.score > r.max)) return {code: -3};
            st.marks = st.marks.filter(m => m.from !== no);
            st.marks.push({from: no, type: r.type, scores});
            return {code: 0};
        });

        on('HAND_UP', () => {
            if (!me()) return {code: -1};
            st.hands.push({studentNo: me(), time: Date.now()});
            return {code: 0};
        });

        on('QUESTION', data => {
            if (!me()) return {code: -1};
            if (!data.content) return {code: -2};
            st.questions.push({studentNo: me(), content: data.content, time: Date.now()});
            return {code: 0};
        });

        on('HEART', () => {
            if (!me()) return {code: -1};
            st.hearts[me()] = (st.hearts[me()] || 0) + 1;
            return {code: 0, count: Object.values(st.hearts).reduce((a, b) => a + b, 0)};
        });
    });

    server.listen(port);
    return {server, io, control};
};
